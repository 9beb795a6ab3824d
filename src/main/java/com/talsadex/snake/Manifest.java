/*
 * Holds the name string of this package's cloud-to-device message permission.
 */
package com.talsadex.snake;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.talsadex.snake.permission.C2D_MESSAGE";
  }
}
