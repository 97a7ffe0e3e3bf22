/*
 * Pairs a file with the MD5 digest of its bytes. The static getFileHash factory accepts only
 * regular files and computes the digest during construction. The public no-arg constructor and the
 * setters let the Jackson reads and writes in InstallationHash rebuild instances from stored data.
 * Equality and hashing are both based on the file path together with the digest bytes.
 */
package se.tortevio.basesupport.hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * A file together with the MD5 hash of its content.
 */
public class HashFile implements Serializable {

	private static final long	serialVersionUID	= 7526472295622776147L;
	
	File dfile;

	byte[] hash;

	private HashFile(File tmpFile) throws IOException{
		super();
		dfile = tmpFile;
		genHash(dfile);
	}

    /**
     * Directories and paths that do not exist both fail isFile, so the caller gets an
     * IllegalArgumentException rather than an IOException.
     */
    public static HashFile getFileHash(File tmpFile) throws IOException{
        if(tmpFile.isFile()){
            return new HashFile(tmpFile);
        }
        throw new IllegalArgumentException("Must be a file and not a directory! "+tmpFile.getAbsolutePath());
	
    }

	protected void genHash(File tmpFile) throws IOException {
		// Try-with-resources closes the stream even when reading fails, and the IOException still
		// reaches the caller.
		try (FileInputStream in = new FileInputStream(tmpFile)) {
			hash = DigestUtils.md5(in);
		}
	}

	@Override
	public String toString(){
		// A 16-byte MD5 digest prints as 32 hex characters.
		return "FileHash: "+dfile.getAbsolutePath()+", "+Hex.encodeHexString(hash);
	}
	public File getDfile() {
		return dfile;
	}

    /**
     * Returns the internal array, not a copy.
     */
    public byte[] getHash() {
        return hash;
    }
    
    public void setDfile(File tmpFile){
    	this.dfile = tmpFile;
    }

    public void setHash(byte[] tmpHash){
    	this.hash = tmpHash;
    }

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof HashFile)) {
			return false;
		}
		HashFile other = (HashFile) o;
		if (!other.canEqual(this)) {
			return false;
		}
		File thisFile = getDfile();
		File otherFile = other.getDfile();
		// File.equals compares abstract paths, so the same file named through two different paths
		// does not match.
		if (thisFile == null ? otherFile != null : !thisFile.equals(otherFile)) {
			return false;
		}
		// The digests are compared by content, since array equals would only compare references.
		return Arrays.equals(getHash(), other.getHash());
	}

	/**
	 * A subclass can override this to refuse equality with plain HashFile objects, which keeps
	 * equals symmetric.
	 */
	protected boolean canEqual(Object o) {
		return o instanceof HashFile;
	}

	@Override
	public int hashCode() {
		int result = 1;
		File thisFile = getDfile();
		// Uses the same two fields as equals, with 43 standing in for a null file, so objects that
		// are equal always get the same hash.
		result = result * 59 + (thisFile == null ? 43 : thisFile.hashCode());
		result = result * 59 + Arrays.hashCode(getHash());
		return result;
	}

	public HashFile() {}
    
}
