/*
 * Walks 财经新闻 from channels through categories to a headline and its article, checking each list
 * against the data the local server serves.
 */
package obrano.ui;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** 财经新闻, from channel to article, as stubs/news.txt holds them. */
public class NewsTest {

	static Vector rows() {
		return App.keys((QuoteListCanvas) App.loaded());
	}

	@Test
	public void channelCategoryHeadlineAndArticle() throws Exception {
		Server.login();
		App.home();
		App.open("财经新闻");
		// Row keys carry two trailing spaces, which open has to match exactly.
		assertEquals("[财经要闻  , 证券市场  ]", rows().toString());
		App.open("证券市场  ");
		assertEquals("[大盘评述  , 公司公告  ]", rows().toString());
		App.open("公司公告  ");
		Vector headlines = rows();
		assertEquals(2, headlines.size());
		assertEquals("2:某地产公司披露销售数据", headlines.get(1).toString().trim());
		App.open((String) headlines.get(1));
		NewsScreen article = (NewsScreen) App.loaded();
		Vector lines = App.keys(article);
		assertEquals("公司公告上月实现", lines.get(0));
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			// The article comes cut into lines of eight characters; only the last may be shorter,
			// and joined together they give the whole text.
			assertEquals(i < lines.size() - 1 ? 8 : lines.get(i).toString().length(), lines.get(i).toString().length());
			text.append(lines.get(i));
		}
		assertEquals("公司公告上月实现合同销售面积和销售金额同比下降，公司表示将继续加快存量项目去化，保持财务稳健。", text.toString());
	}
}
