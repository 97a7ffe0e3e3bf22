package se.tortevio.resources;

/**
 * This is the service implemented internal to the service module.
 * If using this service from outside of the service module refer
 * to {@link ResourceService} instead.
 */
public interface ResourceServiceInternal extends ResourceService {
}
