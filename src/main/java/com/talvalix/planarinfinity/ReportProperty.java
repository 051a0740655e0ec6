/*
 * Pairs a header callback with a body callback: buildHeader wraps the payload in a new
 * ReportColumn whose cell callback is the body builder, runs the header builder on it once, and
 * returns it for later buildCell calls.
 */
package com.talvalix.planarinfinity;

class ReportProperty<Payload> {
    final Chore.Callback<ReportColumn<Payload>> headBuilder;
    final Chore.Callback<ReportColumn<Payload>> bodyBuilder;

    ReportProperty(
	Chore.Callback<ReportColumn<Payload>> headBuilder,
	Chore.Callback<ReportColumn<Payload>> bodyBuilder)
    {
	super();
	this.headBuilder = headBuilder;
	this.bodyBuilder = bodyBuilder;
    }

    public ReportColumn<Payload> buildHeader(Report report, Payload thing) {
	// Build the column header
	ReportColumn<Payload> column =
	    new ReportColumn<Payload>(bodyBuilder, report, thing);
	headBuilder.run(column);
	return column;
    }
} // ReportProperty
