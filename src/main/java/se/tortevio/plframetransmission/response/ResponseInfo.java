/*
 * One transceiver response entry holding a base station name, carrier, timeslot and count, with a
 * text form that ResponseInfoList parses back.
 */
package se.tortevio.plframetransmission.response;

public class ResponseInfo implements Comparable {

	private String name = null;
	private int count;
	private int carrier = -1;
	private int timeslot = -1;
	
	public ResponseInfo(final String name, final int count, final int carrier, final int timeslot) {
		this.name = name;
		this.count = count;
		this.carrier = carrier;
		this.timeslot = timeslot;
	}
	
	public String getName() {
		return name;
	}
	
	public int getCount() {
		return count;
	}
	
	public int getCarrier() {
		return carrier;
	}

	public int getTimeslot() {
		return timeslot;
	}
	
	public String getKey() {
		return carrier + ":" + timeslot;		
	}

	@Override
	public String toString() {
		// Produces text such as [BS1|3:2=5], which the ResponseInfoList string constructor splits
		// back into its four parts.
		return "[" + name + '|' + carrier + ':' + timeslot +  '=' + count + ']';
	}

	public String getDescription() {
		return name + '|' + carrier + ':' + timeslot;
	}

	public boolean matchesAddress(final int carrier, final int timeslot) {
		return (carrier == this.carrier) && (timeslot == this.timeslot);		
	}
	
	@Override
	public int compareTo(final Object o) {
		// Orders entries by descending count, so the head of a PriorityQueue is the highest count;
		// for counts 3 and 7 this gives 7 - 3 = 4, which places the 7 first.
		return ((ResponseInfo)o).count - count;
	}
}
