/*
 * Settle state for the zero check, with all settling behaviour inherited unchanged.
 */
package com.talvalix.planarinfinity;

final class ZeroCheckSettleState
    extends ZeroSettleState {
}
