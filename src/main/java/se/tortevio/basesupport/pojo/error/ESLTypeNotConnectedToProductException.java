/*
 * Carries only a message, and being a RuntimeException it needs no throws clause anywhere.
 */
package se.tortevio.basesupport.pojo.error;

/**
 * Unchecked: The ESL type is configured but belongs to no product.
 */
public class ESLTypeNotConnectedToProductException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ESLTypeNotConnectedToProductException(String message) {
        super(message);
    }
}
