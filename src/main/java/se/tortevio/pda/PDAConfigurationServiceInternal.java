package se.tortevio.pda;

/**
 * Internal interface for PDA configuration service.
 */
public interface PDAConfigurationServiceInternal extends PDAConfigurationService {
}
