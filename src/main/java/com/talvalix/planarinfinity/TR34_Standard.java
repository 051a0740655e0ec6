/*
 * Common base for both TR34 variants, giving the short name "TR34".
 */
package com.talvalix.planarinfinity;

abstract class TR34_Standard extends AggregateStandard {
   TR34_Standard (RunRecord run) {
      super(run);
   }

   @Override
   String getShortName() {
      return "TR34";
   }
}
