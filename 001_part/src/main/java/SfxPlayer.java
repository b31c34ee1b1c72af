/*
 * Loads eight AMR clips into realized players, starts and stops them by slot index, and plays one
 * looping MIDI track at a time. Playback requests are ignored while enabled is false. Starting
 * music closes the previous music player and stops every effect first.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The sound effects class loads and coordinates the sound and music effects
public final class SfxPlayer
{
	public boolean enabled = true;
	
	Player[] sfxPlayers = new Player[8];
	
	Player musicPlayer = null;
	
	public final void loadSfx(String[] sfx)
	{
		// Exactly eight slots are read, so sfx needs at least eight paths; a missing entry or
		// resource is caught, leaving that slot null.
		for (int x = 0; x < 8; x++)
		{
			try
			{
				InputStream is = getClass().getResourceAsStream(sfx[x]);
				
				sfxPlayers[x] = Manager.createPlayer(is, "audio/amr");
				
				sfxPlayers[x].realize();
			}
			catch (Exception e)
			{
				System.out.println("Failed to load SFX");
			}
		}
		
		stopAllSfx();
	}
	
	// Plays a sound effect
	final void playSfx(int index)
	{
		if (!enabled)
		{
			return;
		}
		
		try
		{
			// A null slot throws here and is silently ignored.
			sfxPlayers[index].start();
		}
		catch (Exception e)
		{
		}
	}
	
	private void stopSfx(int index)
	{
		try
		{
			sfxPlayers[index].stop();
		}
		catch (Exception e)
		{
		}
	}
	
	final void stopAllSfx()
	{
		for (int x = 0; x < 8; x++)
		{
			stopSfx(x);
		}
	}
	
	// Play a music file
	final void playMusic(String filename)
	{
		if (!enabled)
		{
			return;
		}
		
		if (musicPlayer != null)
		{
			stopMusic();
		}
		
		stopAllSfx();
		
		try 
		{
			if (filename != "")
			{
				musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");
				musicPlayer.realize();
				// A loop count of -1 repeats the track until stopMusic closes it.
				musicPlayer.setLoopCount(-1);
				musicPlayer.start();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	final void stopMusic()
	{
		if (musicPlayer != null)
		{
			try
			{
				musicPlayer.close();
			}
			catch(Exception e)
			{
			} 
			
			musicPlayer = null;
		}
	}

}
