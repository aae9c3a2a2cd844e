package net.melvono.daigaku001;

import java.io.Serializable;

/**
 * Ordering, equality and the hash code all depend only on id. It must be non-null, and equals
 * assumes the argument is an AudioMeta.
 */
public class AudioMeta implements Serializable, Comparable<AudioMeta> {
	private static final long serialVersionUID = 1L;
	Long id;
	String title;
	String path;
	String artist;
	
	@Override
	public int compareTo(AudioMeta another) {
		return this.id.compareTo(another.id);
	}
	@Override
	public boolean equals(Object another) {
		return this.id.equals(((AudioMeta)another).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
