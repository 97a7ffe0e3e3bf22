/*
 * Caches the basestation type rows read through BasestationTypeDAO and maps a hardware id and
 * serial number to one of them. loadTypes must run first, since lookups iterate the cached list.
 * An article not in the list yields a fresh UNKNOWN entry rather than null.
 */
package se.tortevio.infrastructure.basestation;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.dao.infra.BasestationTypeDAO;

@Repository("BSTypeCollection")
public class BSTypeCollection extends TransactionBaseImpl {
	private static final Logger log = LogManager.getLogger(BSTypeCollection.class);
	List<BasestationTypeEnt> types = null;

	public void loadTypes(){
		try {
			// The transaction is ended in finally, so it closes even when the DAO read throws;
			// each call replaces the whole list.
			requireTransaction();
			types = new BasestationTypeDAO().getAll();
		}finally {
			endTransaction();
		}
	}

	private BasestationTypeEnt findType(int article){
		for (BasestationTypeEnt ent : types){
			if (ent.getArticle().intValue() == article){
				return ent;
			}
		}
		return createUnknownType(article);
	}

	public BasestationTypeEnt getTypeForHwid(String hwid, String serial){
		int article = 0;
		if (hwid != null && ! hwid.isEmpty()){
			try {
				// The article is the four characters before the last one; e.g. hwid "ABC12345X"
				// gives substring(4, 8) = "2345". A null or empty hwid keeps article 0.
				article = Integer.valueOf(hwid.substring(hwid.length()-5, hwid.length()-1));

			}catch (NumberFormatException e){
				log.warn("W90101 : the Hwid {} is ilegal", hwid);
				return createUnknownType(-1);
			}
		}
		BasestationTypeEnt ent = findType(article);
		if (ent.getBsType() == BasestationTypes.E32){
			// A serial of exactly 17 characters with '9' at index 12 selects the first nTRX entry
			// in the list; with no nTRX entry, the E32 entry is kept.
			if (serial != null && serial.matches(".{12}9.{4}")){
				for (BasestationTypeEnt tmp : types){
					if (tmp.getBsType() == BasestationTypes.nTRX){
						return tmp;
					}
				}
			}
		}
		return ent;
	}
	private BasestationTypeEnt createUnknownType(int article){
		return new BasestationTypeEnt(Integer.valueOf(-1), Integer.valueOf(article), BasestationTypes.UNKNOWN, "UNKNOWN", 
				Integer.valueOf(32), Integer.valueOf(55000), "IR");
	}

	public List<BasestationTypeEnt> getTypes() {
		return types;
	}

}
