/*
 * Describes the Isopleth survey standard for run reports: its name, its bit and its preview text.
 * Only in the preview edition, it writes a paragraph linking to the Legs documentation on port
 * 7999 of the configured host. It adds a warning when the record also uses ASTM E1155.
 */
package com.talvalix.planarinfinity;

import static com.talvalix.planarinfinity.Coeff.settings;
import static com.talvalix.planarinfinity.Report.Edition.PREVIEW;

/**
 * Used by {@link RunReport}.
 */
@SuppressWarnings("SwitchingOnEnumWithDefault")
final class IsoplethStandard extends SurveyStandard {
   IsoplethStandard(RunRecord record) {
      super(record);
   }

   @Override
   String getStandardName() {
      return "Isopleth";
   }

   @Override
   void buildStandardVerbiage(RunReport report, RunRecord record) {
      if(report.edition == PREVIEW) {
         // The link points at flip_documentation.html, one of the pages IntrinsicHTTPD registers.
         report.raw("If a Section has <a href=\"http://" + settings.getHost()
               + ":7999/flip_documentation.html\">Legs</a>,"
               + " adjust the elevations to use an origin relative to the Section's southwest corner.");
         if(record.useASTM_E1155())
            report.raw("<p>Warning: Isopleth Standard cannot be used with ASTM E1155 Standard because it"
                  + " requires Runs with origins at 0.0 elevation.</p>");
      }
   }

   @Override
   int getStandardBit() {
      return STANDARD_ISOPLETH_BIT;
   }
}
