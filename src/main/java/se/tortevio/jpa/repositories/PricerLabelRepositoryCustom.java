/*
 * Declares the hand-written finder that PricerLabelRepositoryImpl implements and
 * PricerLabelRepository exposes.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import se.tortevio.jpa.entity.PricerLabelEntity;

interface PricerLabelRepositoryCustom {
    List<PricerLabelEntity> findByServerAccessCodeIsNull();
}
