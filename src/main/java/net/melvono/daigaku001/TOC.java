/*
 * Serializable ordered entry with label and source text, sorted by play order or by source as each
 * instance's sortCategory selects.
 */
package net.melvono.daigaku001;

import java.io.Serializable;

public class TOC implements Comparable<TOC>,Serializable {

	private static final long	serialVersionUID	= 1L;
	static int					SORT_CATEGORY_BY_PLAY_ORDER = 0;
	static int					SORT_CATEGORY_BY_SRC = 1;
	
	int		playOrder;
	String	label;
	String	src;
	int	sortCategory = SORT_CATEGORY_BY_PLAY_ORDER;
	
	// TOCクラスの比較method定義
	public int compareTo(TOC tocElement){
		// The receiver's category alone picks the rule, so mixed categories in one list sort
		// inconsistently.
		if ( sortCategory == SORT_CATEGORY_BY_PLAY_ORDER ){
			if ( this.playOrder > tocElement.playOrder)
				return 1;
			if ( this.playOrder < tocElement.playOrder)
					return -1;
			return 0;
		}
		else {
			return src.compareTo(tocElement.src);
		}
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// A null label or src is skipped along with its comma: 3, null, "a.html" gives "3,a.html".
		sb.append(playOrder);
		if (label != null){
				sb.append(',');
				sb.append(label);
		}
		if (src != null){
			sb.append(',');
			sb.append(src);
		}
		return sb.toString();
	}
}
