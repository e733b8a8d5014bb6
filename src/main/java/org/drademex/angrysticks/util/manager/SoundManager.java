/*
 * Plays short game sounds through a SoundPool, keyed by the int constants below. initSounds must
 * run first to create the pool, the key map and the AudioManager. addSound then loads a resource
 * under a key, and playSound or playLoopedSound play it only while music is enabled in
 * ConfiguracionManager.
 */
package org.drademex.angrysticks.util.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager{ 
	public static int MOVIMIENTO = 1;
	public static int PULSABOTON = 3;
	public static int INICIO = 4;
	public static int FIN = 5;
	public static int PERDER = 6;
	public static int GANAR = 7;
	public static int PULSABOTONERA = 8;
	
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager  mAudioManager;
	private Context mContext;
	
	public void initSounds(Context theContext) { 
		 mContext = theContext;
		 // At most 10 sounds can play at once, all on the music stream.
		 mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		 mSoundPoolMap = new HashMap<Integer, Integer>(); 
		 mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	} 
	public void addSound(int index,int SoundID)	{
		mSoundPoolMap.put(index, mSoundPool.load(mContext, SoundID, 1)); 
	}
	
	public void playSound(int index) {
		if (ConfiguracionManager.getMusic(mContext)){
			// SoundPool takes a 0..1 ratio: the stream's step over its top step.
			float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// An index never passed to addSound gives null from the map, which throws on unboxing;
			// loop 0 plays once, and at step 9 of 15 the volume is 0.6 on both channels.
			mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
		}
	}
 
	public void playLoopedSound(int index) {
		if (ConfiguracionManager.getMusic(mContext)){
			// SoundPool takes a 0..1 ratio: the stream's step over its top step.
			float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// A loop count of -1 repeats the sound until its stream is stopped.
			mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
		}
	}
}
