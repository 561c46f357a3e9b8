/*
 * Subclass of info_window whose onCreate only defers to the parent's setup.
 */
package ru.renmetix.kda;

import android.os.Bundle;

public class info_window_opaq extends info_window {

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
