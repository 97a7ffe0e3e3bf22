/*
 * Paging window; both values are 0 until set. For example, firstElement 20 with numberOfElements
 * 10 asks for elements 20 to 29.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of a result: the position of the first element, counted from 0, and how many elements
 * at the most.
 */
@Data
@NoArgsConstructor
public class Limit implements Serializable {

    private static final long serialVersionUID = 1L;

    private int firstElement;
    private int numberOfElements;
}
