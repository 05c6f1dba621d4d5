package Lame;

import de.sciss.jump3r.Main;

import java.io.IOException;

/** WAV to MP3 with jump3r, the Java port of LAME. */
public class LameUtil {
	public static void convertmp3(String wavPath, String mp3Path) throws IOException
	{
		// --silent stops the encoder's progress output; a non-zero exit code becomes an
		// IOException.
		int code = new Main().run(new String[] {"--silent", wavPath, mp3Path});
		if(code != 0)
			throw new IOException("lame failed (" + code + ") on " + wavPath);
	}
}
