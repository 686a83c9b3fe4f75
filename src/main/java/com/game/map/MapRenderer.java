/*
 * Paints a tile map into a back buffer that wraps in both directions, so scrolling repaints only
 * the strips of tiles that have just come into view. The static init sets the buffer size and, if
 * g_initialized is set, creates the buffer and its canvas. updateView turns a pixel position into
 * a tile window and calls drawTiles for the whole window on init, or for the new columns and rows
 * otherwise. The last painted window sits in static fields shared by every instance, so a new map
 * needs an updateView call with init set.
 */
package com.game.map;

import platform.ui.Canvas;
import platform.ui.Image;
import app.game.scene.Debug;
import app.game.scene.GameView;

public final class MapRenderer
{
  /**
   * Back buffer size in pixels, 816 by 512, which is 51 by 32 tiles of 16 pixels, the size of the
   * window updateView paints.
   */
  static int g_paintAreaWidth;
  static int g_paintAreaHeight;
  static Image g_backBufferImage;
  static Canvas g_graphics;
  /**
   * Inclusive tile bounds of the window last painted; updateView compares them with the new window
   * to find the strips to repaint.
   */
  static int g_paintViewLeft;
  static int g_paintViewRight;
  static int g_paintViewTop;
  static int g_paintViewBottom;
  public static int g_canvasWidth;
  public static int g_canvasHeight;
  public static Image g_canvasImage;
  public static int g_animationTimer;
  public static boolean g_halfDisplay = false;

  /**
   * drawTiles matches these against its layer counter to pick the source array, while its drawing
   * branches test the literals 0, 1 and 2.
   */
  public static byte g_backgroundLayer = 0;
  public static byte g_objectLayer = 1;
  public static byte g_itemLayerIndex = 2;

  public static boolean g_initialized = false;

  public MapData m_mapData;

  public MapRenderer(MapData mapData)
  {
    this.m_mapData = mapData;
  }

  public static void init()
  {
    g_paintAreaWidth = (34 * 24);
    g_paintAreaHeight = (16 * 32);
    // The buffer and canvas are created only when g_initialized is already true; otherwise only
    // the sizes are set.
    if (g_initialized)
    {
      g_backBufferImage = Image.create(g_paintAreaWidth, g_paintAreaHeight);
      g_graphics = g_backBufferImage.getGraphics();
    }
  }

  // Paint the specified region of tiles to the back buffer.
  private void drawTiles(int left, int row, int right, int bottom)
  {
    // Keeps its value from one layer and tile to the next
    int value = 0;
    // Clamping keeps tileIndex inside the layer arrays; a window past the map edge just paints
    // fewer tiles.
    if (left < 0)
    {
      left = 0;
    }
    if (row < 0)
    {
      row = 0;
    }
    if (right >= m_mapData.m_width)
    {
      right = m_mapData.m_width - 1;
    }
    if (bottom >= m_mapData.m_height)
    {
      bottom = m_mapData.m_height - 1;
    }
    // 后台缓冲区中的纵向像素坐标（循环使用）
    int bufferY = row * 16 % g_paintAreaHeight;
    // Row r always lands at pixel row r*16 mod 512 in the buffer, e.g. row 40 at 128, so a tile
    // keeps its place however the window moves.
    for (; row <= bottom; row++)
    {
      // 后台缓冲区中的横向像素坐标（循环使用）
      int bufferX = left * 16 % g_paintAreaWidth;
      for (int column = left; column <= right; column++)
      {
        for (int layer = 0; layer < m_mapData.m_layerCount; layer++)
        {
          int tileIndex = m_mapData.m_width * row + column;
          if (layer == MapRenderer.g_backgroundLayer)
          {
            // Layer bytes are signed: values below -1 are masked back to 0..255, e.g. -2 becomes
            // 254, while -1 marks an empty cell that is filled black.
            if ((value = this.m_mapData.m_backgroundLayer[tileIndex]) < -1)
            {
              value &= 255;
            }
            if (value == -1)
            {
              // 画背景层 画黑色
              g_graphics.setColor(0);
              g_graphics.fillRect(bufferX, bufferY, 16, 16);
            }
          }
          else if (layer == MapRenderer.g_objectLayer)
          {
            value = this.m_mapData.m_objectLayer[tileIndex];
            if (value < -1)
            {
              value &= 255;
            }
          }
          else if (layer == MapRenderer.g_itemLayerIndex)
          {
            // 获取道具
            value = this.m_mapData.getItem(column, row);
          }
          if (value >= 0)
          {
            if (layer == 0)
            {
              // 把这个地块绘出来
              try
              {
                // m_tileMap holds two bytes per tile (entry, transform). The entry is doubled to
                // reach the (drawer, frame) pair in m_tileMain. For example, value 3 reads
                // m_tileMap[6..7], and entry 5 reads m_tileMain[10..11].
                int tileEntry = this.m_mapData.m_tileMap[value * 2] & 255;
                byte tileTransform = this.m_mapData.m_tileMap[1 + value * 2];
                // value is reused as the index of the frame byte, one past the doubled entry.
                value = (tileEntry = tileEntry * 2) + 1;
                byte drawerIndex = this.m_mapData.m_tileMain[tileEntry];
                int frame = this.m_mapData.m_tileMain[value] & 255;
                MapData.m_spriteDrawers[drawerIndex].drawSprite(g_graphics, frame, bufferX, bufferY, tileTransform);
              }
              catch (Exception exception)
              {
                // A bad table index loses only this tile; painting goes on with the next layer.
                exception.printStackTrace();
              }
            }
            else if (layer == 1)
            {
              // Object sprites are skipped in half display mode, and unlike the background a
              // failed lookup here is not caught.
              if (!g_halfDisplay)
              {
                int itemEntry = this.m_mapData.m_itemInfos[value * 2] & 255;
                byte itemTransform = this.m_mapData.m_itemInfos[1 + value * 2];
                value = (itemEntry = itemEntry * 2) + 1;
                byte itemDrawerIndex = this.m_mapData.m_itemMain[itemEntry];
                int itemFrame = this.m_mapData.m_itemMain[value] & 255;
                // 把它画出来
                MapData.m_spriteDrawers[itemDrawerIndex].drawSprite(g_graphics, itemFrame, bufferX, bufferY, itemTransform);
              }
            }
            else if (layer == 2)
            {
              // Item cells are shown only with Debug enabled: the cell is cleared and a 15 by 15
              // square drawn, leaving a one pixel gap; unlisted values leave it cleared.
              if (Debug.enabled)
              {
                g_graphics.clear(bufferX, bufferY, 16, 16);
                switch (value)
                {
                  default:
                    break;
                  case 1:
                    g_graphics.setColor(1193046);
                    g_graphics.fillRect(bufferX, bufferY, 15, 15);
                    break;
                  case 10:
                    g_graphics.setColor(65280);
                    g_graphics.fillRect(bufferX, bufferY, 15, 15);
                    g_graphics.setColor(0);
                    // 把行数写上
                    g_graphics.drawString(String.valueOf(row), bufferX, bufferY, 20);
                    break;
                  case 3:
                    g_graphics.setColor(255);
                    g_graphics.fillRect(bufferX, bufferY, 15, 15);
                    g_graphics.setColor(0);
                    // 把行数写上
                    g_graphics.drawString(String.valueOf(row), bufferX, bufferY, 20);
                    break;
                  case 17:
                    g_graphics.setColor(255);
                    g_graphics.fillRect(bufferX, bufferY, 15, 15);
                    break;
                  case 4:
                    g_graphics.setColor(16772863);
                    g_graphics.fillRect(bufferX, bufferY, 15, 15);
                    break;
                  case 28:
                  case 29:
                    g_graphics.setColor(16715270);
                    g_graphics.fillRect(bufferX, bufferY, 15, 15);
                    break;
                  case 24:
                  case 25:
                  case 26:
                    g_graphics.setColor(291);
                    g_graphics.fillRect(bufferX, bufferY, 15, 15);
                    break;
                  case 22:
                    g_graphics.setColor(16776966);
                    g_graphics.fillRect(bufferX, bufferY, 15, 15);
                    break;
                }
              }
            }
          }
        }
        // Step one tile and wrap at the buffer edge, matching the modulo above: 800 + 16 = 816
        // wraps to 0.
        bufferX = bufferX + 16;
        if (bufferX >= g_paintAreaWidth)
        {
          bufferX -= g_paintAreaWidth;
        }
      }
      bufferY = bufferY + 16;
      if (bufferY >= g_paintAreaHeight)
      {
        bufferY -= g_paintAreaHeight;
      }
    }
  }

  /**
   * Update the frame buffer.
   * @param mapX - The map x coordinate in pixel units.
   * @param mapY - The map y coordinate in pixel units.
   * @param init - Whether to paint the entire viewport.
   */
  public final void updateView(int mapX, int mapY, boolean init)
  {
    // Nothing is painted while the game is paused or before g_initialized is set.
    if (GameView.paused || !g_initialized) return;

    // Scale the view position to the map size.
    if (g_halfDisplay)
    {
      // Maps the map's scroll range onto the canvas's, each less 800 by 480: with a 1200 wide
      // canvas, a 2400 wide map and mapX 800, mapX becomes 400 * 800 / 1600 = 200.
      mapX = (g_canvasWidth - 800) * mapX / (m_mapData.m_widthInPixels - 800);
      mapY = (g_canvasHeight - 480) * mapY / (m_mapData.m_heightInPixels - 480);
    }
    // Convert x, y pixel coordinates to tile coordinates.
    int currentLeft = mapX / 16;
    // 51 columns by 32 rows fills the buffer exactly, so painting a strip never overwrites a tile
    // still in view; mapX 100 gives columns 6 to 56.
    int currentRight = currentLeft + 50;
    int currentTop = mapY / 16;
    int currentBottom = currentTop + 30 + 1;
    if (init)
    {
      // First time paint.  Paint the entire viewport.
      this.drawTiles(currentLeft, currentTop, currentRight, currentBottom);
      // 设置视图
      MapRenderer.g_paintViewLeft = currentLeft;
      MapRenderer.g_paintViewTop = currentTop;
      MapRenderer.g_paintViewRight = currentRight;
      MapRenderer.g_paintViewBottom = currentBottom;
    }
    // After init the stored window already equals the new one, so these blocks paint nothing more.
    if (g_paintViewLeft != currentLeft || MapRenderer.g_paintViewRight != currentRight)
    {
      int start;
      int end;
      // Moving from columns 6..56 to 8..58 paints only 57..58; a jump wider than the window paints
      // every column between, which still lands right in the wrapping buffer.
      if (g_paintViewLeft < currentLeft)
      {
        // Scrolled right: paint the newly exposed columns
        start = g_paintViewRight + 1;
        end = currentRight;
      }
      else
      {
        // Scrolled left: paint the newly exposed columns
        end = g_paintViewLeft - 1;
        start = currentLeft;
      }
      // Columns are painted over the new rows, and left and right are stored before the row check
      // so its strips span the new columns.
      this.drawTiles(start, currentTop, end, currentBottom);
      MapRenderer.g_paintViewLeft = currentLeft;
      MapRenderer.g_paintViewRight = currentRight;
    }
    // Same scheme for rows: moving from rows 10..41 to 11..42 paints row 42 across all 51 columns.
    if (MapRenderer.g_paintViewTop != currentTop || MapRenderer.g_paintViewBottom != currentBottom)
    {
      int start;
      int end;
      if (MapRenderer.g_paintViewTop < currentTop)
      {
        // Scrolled down: paint the newly exposed rows
        start = MapRenderer.g_paintViewBottom + 1;
        end = currentBottom;
      }
      else
      {
        // Scrolled up: paint the newly exposed rows
        end = MapRenderer.g_paintViewTop - 1;
        start = currentTop;
      }
      this.drawTiles(currentLeft, start, currentRight, end);
      MapRenderer.g_paintViewTop = currentTop;
      MapRenderer.g_paintViewBottom = currentBottom;
    }
  }
}
