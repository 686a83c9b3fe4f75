package com.game.sound;

import game.sms.LJXWS_MMSMS;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Hashtable;

/**
 * SoundManager - Class responsible for playing background music and sound effects.
 * 该类负责播放声音和音乐。
 */
public final class SoundManager
{
  public int m_pendingBgm = -1;
  // 背景音乐的开关状态
  public boolean m_backMusicStatus = true;
  // 音效的开关状态
  public boolean m_soundStatus = true;
  public int m_currentBgm = -1;
  Hashtable m_sounds;
  SoundPool m_soundPool;
  MediaPlayer m_mediaPlayer;

  public SoundManager()
  {
    this.m_sounds = new Hashtable();
    // Up to 10 effects play at once, on the same stream as the music.
    this.m_soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);

    // 存入音乐
    SoundEntry entry = new SoundEntry(this, this, 0, (byte) 0, "Sound/menu.mp3");
    // Entries are keyed by their index as a string. Indexes 0 to 3 are music and 4 to 10 are
    // effects, which are loaded into the pool here.
    m_sounds.put(entry.m_assetKey, entry);
    entry = new SoundEntry(this, this, 1, (byte) 0, "Sound/bg1.mp3");
    m_sounds.put(entry.m_assetKey, entry);
    entry = new SoundEntry(this, this, 2, (byte) 0, "Sound/bg2.mp3");
    m_sounds.put(entry.m_assetKey, entry);
    entry = new SoundEntry(this, this, 3, (byte) 0, "Sound/bg3.mp3");
    m_sounds.put(entry.m_assetKey, entry);

    // 音效
    entry = new SoundEntry(this, this, 4, (byte) 1, "Sound/bomb.mp3");
    m_sounds.put(entry.m_assetKey, entry);
    entry = new SoundEntry(this, this, 5, (byte) 1, "Sound/get.mp3");
    m_sounds.put(entry.m_assetKey, entry);
    entry = new SoundEntry(this, this, 6, (byte) 1, "Sound/useTool.mp3");
    m_sounds.put(entry.m_assetKey, entry);
    entry = new SoundEntry(this, this, 7, (byte) 1, "Sound/bigBird.mp3");
    m_sounds.put(entry.m_assetKey, entry);
    entry = new SoundEntry(this, this, 8, (byte) 1, "Sound/midBird.mp3");
    m_sounds.put(entry.m_assetKey, entry);
    entry = new SoundEntry(this, this, 9, (byte) 1, "Sound/smallBird.mp3");
    m_sounds.put(entry.m_assetKey, entry);
    entry = new SoundEntry(this, this, 10, (byte) 1, "Sound/wuya.mp3");
    m_sounds.put(entry.m_assetKey, entry);
  }

  /**
   * Stop the music.
   */
  public final void stopMusic()
  {
    // Dropping the player makes pause and resume do nothing until another track is played.
    if (m_mediaPlayer != null)
    {
      m_mediaPlayer.stop();
      m_mediaPlayer.release();
      m_mediaPlayer = null;
    }
  }

  /**
   * Start the music or sound.
   * 参数为声音的索引
   */
  public final void playSound(int index)
  {
    String strIndex = String.valueOf(index);
    // An unknown index is ignored.
    if (m_sounds.containsKey(strIndex))
    {
      SoundEntry soundEntry = (SoundEntry) m_sounds.get(strIndex);
      if (soundEntry != null)
      {
        // Music records the requested index even while music is switched off.
        if (soundEntry.m_type == 0)
        {
          // The index being passed in is the new m_currentBgm.
          this.m_currentBgm = index;
          // Play music.
          if (this.m_backMusicStatus)
          {
            // The music is already playing - stop it first.  Only allow one song to be played at a time.
            if (m_mediaPlayer != null)
            {
              // Only one track plays at a time.
              m_mediaPlayer.stop();
              m_mediaPlayer.release();
              m_mediaPlayer = null;
            }
            m_mediaPlayer = new MediaPlayer();
            m_currentBgm = soundEntry.m_index;
            try
            {
              // Get the fileDescriptor for this music file.
              AssetFileDescriptor fileDescriptor = LJXWS_MMSMS.instance.getResources().getAssets().openFd(soundEntry.m_assetFileName);
              m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
              // Create the data source from the fileDescriptor.
              m_mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
              // The descriptor is closed once setDataSource has returned, and the player no longer
              // reads through it.
              fileDescriptor.close();
              // Prepare the media player for playback.
              m_mediaPlayer.prepare();
              // The track repeats until it is stopped or replaced.
              m_mediaPlayer.setLooping(true);
              // Start the playback.
              m_mediaPlayer.start();
            }
            catch (Exception e)
            {
              // An exception will be thrown if the file is not found, therefore we catch it here.
              // The track is then dropped and the game goes on without music.
              m_mediaPlayer.release();
              m_mediaPlayer = null;
            }
          }
        }
        else
        {
          if (this.m_soundStatus)
          {
            // Priority 0, no loop, normal rate. Overlapping effects share the 10 streams.
            this.m_soundPool.play(soundEntry.m_soundPoolIndex, 1.0F, 1.0F, 0, 0, 1.0F);
          }
        }
      }
    }
  }

  /**
   * Pause any music that is currently playing.
   * 暂停播放的歌曲
   */
  public final void pauseMusic()
  {
    if (m_mediaPlayer != null)
    {
      m_mediaPlayer.pause();
    }
  }

  /**
   * Start/resume any music that is paused.
   * 启动/恢复任何暂停的音乐。
   */
  public final void resumeMusic()
  {
    // After stopMusic there is no player, so this does nothing.
    if (m_mediaPlayer != null)
    {
      m_mediaPlayer.start();
    }
  }
}
