/*
 * Shows one ranking of quotes, fetched for the market and rank type stored by setRanking. activate
 * calls sendRequest, which clears rankings, marks the screen busy and registers it as the
 * ServerConnection listener, and a "paiming" reply is then listed by populateList. The quote
 * command makes the selected stock the default and opens the main menu.
 */
package obrano.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import obrano.codec.Callback;
import obrano.codec.Codec;
import obrano.net.Quote;
import obrano.net.ServerConnection;

/**
 * Ranking list for the market given to setRanking. Until then, sendRequest sends market and
 * rankType as -1.
 */
public class RankingScreen extends QuoteListCanvas implements Callback {

	private Vector rankings = null;
	private int market = -1;
	private int rankType = -1;
	static String LABEL_QUOTE = "\u884c\u60c5";

	public RankingScreen() {
		try {
			// Any exception while building the view is printed and the screen keeps whatever setup
			// was done before it.
			initView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initView() throws Exception {
		this.setDisplayMode(MODE_SCROLL);
		this.setOnline(true);
		this.market = -1;
		this.rankType = -1;
		addCommand(new Command(LABEL_QUOTE, Command.SCREEN, 1));
		addCommand(new Command("\u8fd4\u56de", Command.BACK, 2));
		setCommandListener(this);
		setNext(ObraNo.quoteList);
		setTitle("\u6392\u540d");
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.BACK) {
			Display.getDisplay(ObraNo.instance).setCurrent(this.previous);
		} else if (command.getLabel() == LABEL_QUOTE) {
			// rankings is null while a request is in flight or after an error, and may be empty;
			// then the command is ignored.
			if (!this.idle || this.rankings == null || this.rankings.size() == 0) {
				return;
			}
			Quote start = (Quote) this.rankings
					.elementAt(getSelectedIndex());
			// Only the chosen quote's name is kept, as the default stock that
			// ServerConnection.getDefaultStock later returns, as the time chart reads it.
			ServerConnection.setDefaultStock(start.name);

			BaseScreen next = MainMenu.getInstance();
			next.setPrevious(this);
			Display.getDisplay(ObraNo.instance).setCurrent(next);
		}
	}

	public void setRanking(int market, String marketName, int rankType,
			String rankName) {
		this.market = market;
		this.rankType = rankType;
		// Only the title changes here; the new market and type take effect at the next
		// sendRequest, as activate runs it.
		setTitle("\u6392\u540d " + marketName + "-" + rankName);
	}

	public void activate() {
		this.sendRequest();
		super.activate();
	}

	public void sendRequest() {
		this.rankings = null;
		this.idle = false;
		ServerConnection.getInstance().setListener(this);
		ServerConnection.getInstance().sendRankingRequest(this.market,
				this.rankType, 6);
	}

	public void onResult(Object result, Object extra, String kind) {
		clearEntries();
		this.idle = true;
		if (kind.equals("paiming")) {
			this.rankings = (Vector) result;
			populateList();
		} else if (kind.equals("error")) {
			addEntry(result.toString(), null);
		} else {
			navigate(kind);
			return;
		}
		repaint();
	}

	public void populateList() {
		clearEntries();
		for (int i = 0; i < this.rankings.size(); i++) {
			Quote q = (Quote) rankings.elementAt(i);
			// Rank type 5 shows the time field as a raw number with a unit suffix; every other
			// type formats it with formatCentsLong and a percent sign. The price is formatted with
			// formatCents in both cases.
			if (this.rankType == 5)
				addEntry(q.code, Codec.formatCents(q.price) + " " + q.time
						+ "\u4e07");
			else
				addEntry(q.code, Codec.formatCents(q.price) + " "
						+ Codec.formatCentsLong(q.time) + "%");
		}
	}
}
