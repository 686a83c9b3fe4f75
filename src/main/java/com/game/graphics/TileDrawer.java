/*
 * Declares one drawing call taking an image region, destination point and transform.
 */
package com.game.graphics;

import platform.ui.Canvas;
import platform.ui.Image;

public interface TileDrawer
{
  void drawImage(Canvas canvas, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform);
}
