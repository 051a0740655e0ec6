/*
 * Holds one payload and a cell callback: each buildCell call copies the new payload into all five
 * payload fields, runs the callback on this column, then adds one to myIndex, so myIndex counts
 * the cells built so far, starting at 0.
 */
package com.talvalix.planarinfinity;

class ReportColumn<Payload> implements Chore.Cargo {
    final Chore.Callback<ReportColumn<Payload>> myCell;
    Integer myIndex = 0;
    final Report report;
    Payload
	signal,
	step,
	run,
	thing,
	runArm;

    ReportColumn(Chore.Callback<ReportColumn<Payload>> cellBuilder, Report report, Payload thing) {
	super();
	myCell = cellBuilder;
	this.report = report;
	putPayload(thing);
    }

    public void buildCell(Payload payload) {
	putPayload(payload);
	myCell.run(this);
	myIndex = myIndex + 1;
    }

    Report raw(String text) {
	return report.raw(text);
    }

    Report text(String text) {
	return report.text(text);
    }

    void putPayload(Payload thing) {
	signal = thing;
	step = thing;
	run = thing;
	this.thing = thing;
	runArm = thing;
    }
} // ReportColumn
