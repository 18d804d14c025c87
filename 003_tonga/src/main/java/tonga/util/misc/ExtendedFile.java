package tonga.util.misc;

import java.io.File;
import java.io.IOException;

/**
 * Tonga Project Extended file
 * File object wrapper - ExtendedFile - which makes more attempts before it fails mkdir 
 *
 */
public class ExtendedFile extends File {

	/**
	 * Creates new instance of ExtendedFile with <code>pathname</code>
	 * @param pathname - path name for new file 
	 */
	public ExtendedFile(String pathname) {
		super(pathname);
	}

	@Override
	public boolean mkdir() {
		// Each failed super.mkdir becomes an IOException so Attempt retries it. An existing
		// directory is accepted as success.
		try {
			//repeat attempts to make a directory until they expire
			new Attempt() {
				@Override
				public void attempt() throws IOException {
					if ( !ExtendedFile.super.mkdir() && !ExtendedFile.this.isDirectory() )
						throw new IOException("Cannot create directory: " + ExtendedFile.this + ". Possible connection problem.");
					
				}
			}.perform();
			return true;
		} catch (AttemptExpirationException e) {
			//if all attempts was unsuccessful - return false
		}
		
		return false;
	}
	
}
