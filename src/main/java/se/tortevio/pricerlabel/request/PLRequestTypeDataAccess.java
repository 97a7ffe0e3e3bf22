/*
 * Exposes a single typed value held by request type data.
 */
package se.tortevio.pricerlabel.request;

public interface PLRequestTypeDataAccess <T> {

    T getValue();
}
