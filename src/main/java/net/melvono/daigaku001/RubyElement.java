/*
 * Serializable record of integer offsets and two strings, with package-private fields that callers
 * set and read directly.
 */
package net.melvono.daigaku001;

import java.io.Serializable;

public class RubyElement implements Serializable {

	private static final long serialVersionUID = 1L;
	int			rubyStart;
	int			rubyLength;
	int			rubyEnd;
	int			rbStart;
	int			rbEnd;
	String		rbString;
	int			rtStart;
	int			rtEnd;
    String       rtString;
	
}
