/*
 * Plays one resource sound at a time through the shared currentPlayer: play stops and closes the
 * old player, builds a realized player set to the stored volume, then starts it. adjustVolume
 * changes that stored level and pushes it to the running player. Failures are swallowed, so a
 * failed load may leave currentPlayer null and nothing plays.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// SoundPlayer — plays WAV/MIDI/MP3 from resource files
public final class SoundPlayer
{
	private static Player currentPlayer = null;
	/**
	 * VolumeControl level from 0 to 100, applied to each new player and kept across sounds.
	 */
	private static int volume = 40;
	public static boolean sfxEnabled = true;
	public static boolean musicEnabled = true;

	private static Player createPlayer(int id)
	{
		Player p = null;
		// Bits 24 to 28 of the id pick the MIME type: 0x0b gives MIDI, 0x0a MPEG, anything else
		// WAV; for example, 0x0b000012 gives audio/midi.
		String type = (id & 0x1f000000) == 0x0b000000
				? "audio/midi"
				: (id & 0x1f000000) == 0x0a000000 ? "audio/mpeg" : "audio/x-wav";
		try
		{
			p = Manager.createPlayer(ResourceLoader.open(id), type);
			p.realize();
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if(vc != null)
			{
				vc.setLevel(volume);
			}
		}
		catch(Exception e)
		{
		}

		return p;
	}

	public static void stop()
	{
		if(currentPlayer != null)
		{
			try
			{
				currentPlayer.stop();
				if(!GameConfig.usePrefetch)
				{
					currentPlayer.deallocate();
				}
			}
			catch(Exception e)
			{
			}
			// Close runs outside the try, so the player is released even when stop or deallocate
			// fails.
			currentPlayer.close();
			currentPlayer = null;
		}
	}

	public static void play(int id, boolean loop)
	{
		if((sfxEnabled && id != 0))
		{
			stop();

			currentPlayer = createPlayer(id);
			try
			{
				if(GameConfig.useMediaTime)
				{
					if(GameConfig.usePrefetch)
					{
						currentPlayer.prefetch();
					}
					currentPlayer.setMediaTime(0);
				}
				// A looped sound, such as the music, repeats until it is stopped.
				if(loop)
				{
					currentPlayer.setLoopCount(-1);
				}
				currentPlayer.start();
			}
			catch(Exception e)
			{
			}
		}
	}

	public static void adjustVolume(boolean up)
	{
		if(up)
		{
			// Clamped to 100, so at 100 a step up stays at 100.
			volume += 10;
			if(volume > 100)
			{
				volume = 100;
			}
		}
		else
		{
			volume -= 10;
			if(volume < 0)
			{
				volume = 0;
			}
		}
		try
		{
			if(currentPlayer != null)
			{
				VolumeControl vc = (VolumeControl) currentPlayer.getControl("VolumeControl");
				if(vc != null)
				{
					vc.setLevel(volume);
				}
			}
		}
		catch(Exception e)
		{
		}
	}
}
