/*
 * Shared parent for the EN 15620 classes, supplying the short name "15620".
 */
package com.talvalix.planarinfinity;

abstract class EN_15620Standard extends AggregateStandard {
	EN_15620Standard(RunRecord run) {
		super(run);
	}


	String getShortName() {
		return "15620";
	}
}
