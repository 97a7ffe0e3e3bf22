/*
 * Publishes the lab API over SOAP with a document/literal wrapped binding, so each operation's
 * parameters arrive inside one element named after that operation.
 */
package se.tortevio.interfaces.ws;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import se.tortevio.interfaces.lab.PricerLabAPI;

/**
 * Web service wrapper of the lab API; every operation delegates to the RMI implementation.
 */
@WebService(serviceName = "PricerLabAPI", targetNamespace = "http://lab.interface.tortevio.se/", name = "PricerLabAPI")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class PricerLabAPIWsImpl implements PricerLabAPI {

    /**
     * Null when JAX-WS builds the endpoint with the no-argument constructor, since only the
     * one-argument constructor assigns it.
     */
    private PricerLabAPI api;

    /**
     * JAX-WS requires a public no-argument constructor on an endpoint class.
     */
    public PricerLabAPIWsImpl() {
    }

    public PricerLabAPIWsImpl(PricerLabAPI api) {
        this.api = api;
    }
}
