/*
 * Named-query keys, each prefixed with the class name, shared wherever these queries are
 * referenced.
 */
package se.tortevio.jpa.entity.backoffice;

public class BackOfficeQueries {

  public static final String setProcessed = "BackOfficeQueries.setProcessed";
  public static final String findBySic = "BackOfficeQueries.findBySic";

}
