package com.game.sound;

import android.content.res.AssetFileDescriptor;

import game.sms.LJXWS_MMSMS;

/**
 * One sound asset. Effects are loaded into the pool when constructed, while music is opened only
 * when played.
 */
public final class SoundEntry
{
  final SoundManager m_soundManager;
  public int m_index;
  // 0: music, 1: sound effect
  public byte m_type;
  public String m_assetFileName;
  // m_index as a string, used as the lookup key
  public String m_assetKey;
  public int m_soundPoolIndex;

  public SoundEntry(SoundManager soundManager, SoundManager poolOwner, int index, byte type, String assetFileName)
  {
    this.m_soundManager = soundManager;
    this.m_index = index;
    this.m_type = type;
    this.m_assetFileName = assetFileName;
    this.m_assetKey = String.valueOf(this.m_index);
    if (m_type == 0) //如果是音乐
    {
      // Music never goes into the pool.
      m_soundPoolIndex = -1;
    }
    else
    {
      try
      {
        AssetFileDescriptor fd = LJXWS_MMSMS.instance.getAssets().openFd(this.m_assetFileName);
        // The returned id is what playSound passes to SoundPool.play.
        this.m_soundPoolIndex = poolOwner.m_soundPool.load(fd, 1);
        fd.close();
      }
      catch (Exception e)
      {
        // An exception will be thrown if the file is not found, therefore we catch it here.
        // The effect then stays out of the pool, and playing it does nothing.
      }
    }
  }
}
