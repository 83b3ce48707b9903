// Stand-in for Overlay Weaver's numbered ow.messaging.Tag (releases before 0.10), which no
// registry serves. Tags are numbered in the order they are created: this class's constants
// first, then a subclass's, so every node of the same program numbers them alike.
package ow.messaging;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class Tag {
	private static final List<Tag> TAGS = new ArrayList<Tag>();

	private final String name;
	private final int number;
	private final boolean toBeReportedToStatCollector;
	private final Color color;

	protected Tag(String name, boolean toBeReportedToStatCollector, Color color) {
		this.name = name;
		this.toBeReportedToStatCollector = toBeReportedToStatCollector;
		this.color = color;
		synchronized (TAGS) {
			this.number = TAGS.size();
			TAGS.add(this);
		}
	}

	public int getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public boolean toBeReportedToStatCollector() {
		return toBeReportedToStatCollector;
	}

	public Color getColor() {
		return color;
	}

	public static String getNameByNumber(int number) {
		synchronized (TAGS) {
			return (number >= 0 && number < TAGS.size()) ? TAGS.get(number).name : "UNKNOWN(" + number + ")";
		}
	}

	public String toString() {
		return name;
	}

	// routing
	public static final Tag REQ_CONNECT = new Tag("REQ_CONNECT", false, Color.GRAY);
	public static final Tag REP_CONNECT = new Tag("REP_CONNECT", false, Color.GRAY);
	public static final Tag REQ_LEAVE = new Tag("REQ_LEAVE", false, Color.GRAY);
	public static final Tag ROUTE_INVOKE = new Tag("ROUTE_INVOKE", true, Color.GREEN);
	public static final Tag ROUTE_REPLY = new Tag("ROUTE_REPLY", true, Color.GREEN);
	// DHT
	public static final Tag GET = new Tag("GET", true, Color.BLUE);
	public static final Tag PUT = new Tag("PUT", true, Color.RED);
	public static final Tag PUT_REPLICAS = new Tag("PUT_REPLICAS", true, Color.RED);
	public static final Tag PUT_VALUEINFO = new Tag("PUT_VALUEINFO", true, Color.RED);
	public static final Tag REMOVE = new Tag("REMOVE", true, Color.MAGENTA);
	public static final Tag REMOVE_REPLICAS = new Tag("REMOVE_REPLICAS", true, Color.MAGENTA);
	public static final Tag REQ_TRANSFER = new Tag("REQ_TRANSFER", true, Color.ORANGE);
	public static final Tag DHT_REPLY = new Tag("DHT_REPLY", true, Color.BLACK);
}
