/*
 * parseNcg fills one per record; index repeats the packet's leading id.
 */
package obrano.net;

public class NcgItem {

	public short type;

	public short index;
	public String name;
}
