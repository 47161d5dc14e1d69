/*
 * Stand-in for the maker's framework annotation of the same name, which no registry serves.
 */
package org.braledex.util.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a member whose visibility is wider than its use, so that tests can reach it.
 */
@Documented
public @interface VisibleForTesting {
}
