/*
 * Collects ResponseInfo entries in a priority queue whose head has the highest count, and
 * separately remembers the best entry seen. A list is built either by add calls or by parsing text
 * in the toString format. It can be merged with other lists into a home-transceiver string, ranked
 * into transceiver addresses, or resolved to a base station through the name of one entry.
 */
package se.tortevio.plframetransmission.response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.TrxGroup;

public class ResponseInfoList implements Iterable<ResponseInfo>{
	
	private static final Logger logger = LogManager.getLogger(ResponseInfoList.class);

	/**
	 * Iteration, toString and toList follow the queue's internal order, which is not sorted; only
	 * peekHead is sure to give the highest count.
	 */
	PriorityQueue<ResponseInfo> queue = new PriorityQueue<>();
	/**
	 * Holds the first entry added with the strictly highest count; removals never change it.
	 */
	ResponseInfo best;

		
	public ResponseInfoList() {
		
	}
	
	public ResponseInfoList(final String responseString) {
			
		if (responseString != null && ! responseString.isEmpty()){
			// Brackets and the commas that toHomeTrxList puts between groups are dropped before
			// splitting on closing brackets. So "[BS1|3:2=5][BS1|4:1=2]" yields "BS1|3:2=5" and
			// "BS1|4:1=2", each split into name, carrier, timeslot and count.
			final String cleanText = responseString.replaceAll("\\[","").replace(",","");
			final String[] tokens = cleanText.split("\\]");
			int count = -1;
			int trx = -1;
			int tg = -1;
			
			for (final String token : tokens) {
				final String[] parts = token.split("[|:=]");
				if (parts.length == 4) {
					final String basestation = parts[0];
					
					try {
						trx = Integer.parseInt(parts[1]) ;
						tg = Integer.parseInt(parts[2]) ;
						count = Integer.parseInt(parts[3]);			
					} catch (NumberFormatException e) {
						logger.error("E43909 : Illegal response list number format:" + responseString);
					}

					add(new ResponseInfo(basestation, count, trx , tg));
				}
				else {
					logger.info("I43907 : Response list format error, this is probably due to the fact that the column size for the trx response was to small. It has now been adjusted to 255 chars but for labels with a last response in an earlier version this might happen. TRX response list read from DB:" + responseString);
				}			
			}			
		} 
	}
	
	
	public void retainBestName() {
		// Needs at least one earlier add, since best is null until then; it keeps only the entries
		// that share the best entry's base station name.
		queue.removeIf(line -> ! line.getName().equals(best.getName()));
		
	}
	public void add(final ResponseInfo responseInfo) {
		queue.add(responseInfo);
		
		if (best == null) 	
			best = responseInfo;
		else if (responseInfo.getCount() > best.getCount())
			best = responseInfo;
	}
	
	public int size() {
		return queue.size();
	}
	
	public ResponseInfo peekHead() {
		return queue.peek();
	}
	
	@Override
	public String toString() {
		return queue.stream().map(ResponseInfo::toString).collect(Collectors.joining());
	}

	public int totalCount() {
		return queue.stream().mapToInt(ResponseInfo::getCount).sum();
	}

	public List<ResponseInfo> toList() {
		return new ArrayList<>(queue);
	}

	@Override
	public Iterator<ResponseInfo> iterator() {
		return queue.iterator();
	}

	public void removeGroupEntries(TrxGroup trxGroup) {
		// Matches entries by base station name and by carrier only, and always builds the address
		// with 1 as the second argument, so the entry's timeslot is never compared.
		queue.removeIf(i -> i.getName().equals(trxGroup.getBasestation().getName()) && trxGroup.getTransceiverAddresses()
				.contains(TransceiverAddress.createInstanceFromDB(i.getCarrier(), 1)));
		
	}

	public static String toHomeTrxList(final Collection<ResponseInfoList> responseStrings) {

		// Returns null for a null or empty collection.
		if (responseStrings == null || responseStrings.isEmpty()) {
			return null;
		} else {
			final String singleResponse = responseStrings.stream().map(ResponseInfoList::toString).collect(Collectors.joining());
			// Splits at each boundary between a closing and an opening bracket, so each piece is
			// one [key=count] entry.
			final String[] singleResponseSplit = singleResponse.split("(?<=\\])(?=\\[)|(?<=\\[)(?=\\])");
			logger.trace("L45920 : Creating home trx list out of the ResponseInfoLists '{}'",singleResponse);
		
			final Map<String, Integer> trxsm = new HashMap<>();
			for (final String resp : singleResponseSplit) {
				if (resp.isEmpty()) {
					continue;
				}
				final String[] splitRes = resp.replaceAll("[\\[\\]]", "").split("=");
			
				// For each name|carrier:timeslot key only the highest count across all lists is
				// kept, so A|1:1=3 and A|1:1=5 keep 5.
				if (! trxsm.containsKey(splitRes[0]) || trxsm.get(splitRes[0]) < Integer.valueOf(splitRes[1])) {
					trxsm.put(splitRes[0], Integer.valueOf(splitRes[1]));
				}
				
			}
			
			// Keys are grouped by their text before the first digit. Entries within a group are
			// concatenated, and groups are joined with commas, which the string constructor strips
			// again. HashMap iteration leaves the order of entries unspecified.
			final String homeTrxNrStr = trxsm.entrySet().stream().collect(
					Collectors.groupingBy(e1 -> e1.getKey().split("[0-9]")[0])
					).values().stream().map(
							v1 -> v1.stream().map(e2 -> "[" +e2.getKey() +"=" +e2.getValue() +"]").collect(
									Collectors.joining())
							).collect(Collectors.joining(",") );
						
			return homeTrxNrStr;
		
		}
	}

	public List<TransceiverAddress> toTransceiverAddresses(int numberOfCarriers) {
		// Sorts by count descending with ties broken by ascending carrier, then keeps at most
		// numberOfCarriers addresses; counts 5, 5 and 2 on carriers 4, 2 and 1 rank as carriers 2,
		// 4, 1.
		return toList().stream().sorted(Comparator.comparingInt(ResponseInfo::getCount).reversed()
				.thenComparing(ResponseInfo::getCarrier))
				.map(b -> TransceiverAddress.createInstanceFromDB(b.getCarrier(), b.getTimeslot()))
				.limit(numberOfCarriers).collect(Collectors.toList());
	}


	public Basestation getBasestation() {
		// Uses the name of the first element of toList; an empty list throws
		// IndexOutOfBoundsException.
		return PricerApplicationContextHolder.getBean(InfrastructureServiceInternal.class)
				.getBasestationByName(toList().get(0).getName());
		
	}

}
