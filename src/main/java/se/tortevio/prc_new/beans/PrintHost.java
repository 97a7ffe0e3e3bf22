/*
 * A print host with its name, link department and alias, all fixed when it is built, plus a list
 * of print models that grows through addModel.
 */
package se.tortevio.prc_new.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
public class PrintHost implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String hostName;
	private final String linkDepartment;
	private final String alias;
	/**
	 * Initialized here rather than passed in, so it is not a constructor parameter, but Lombok's
	 * equals, hashCode and toString still include it.
	 */
	private final List<PrintModel> models = new ArrayList<>();

	public void addModel(PrintModel model) {
		this.models.add(model);
	}

}
