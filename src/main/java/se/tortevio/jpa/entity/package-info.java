/**
 * Entities whose id uses the generator "PricerGenerator" (here and in other packages) get the
 * database's native id generation, which on MySQL is an AUTO_INCREMENT column.
 */
@GenericGenerator(name = "PricerGenerator", strategy = "native")
package se.tortevio.jpa.entity;

import org.hibernate.annotations.GenericGenerator;
