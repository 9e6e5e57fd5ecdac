/*
 * Supplies an article's name by index; ReadHistory puts it in analytics.
 */
package com.taldelia.pubplus.reader;

public interface IArticleData {
	String getArticleName(int index);
}
