/*
 * Base for survey standards that report aggregate results; isAggregate answers true here.
 */
package com.talvalix.planarinfinity;

abstract class AggregateStandard extends SurveyStandard {
  AggregateStandard(RunRecord run) {
    super(run);
  }

  boolean isAggregate() {
    return true;
  }
}
