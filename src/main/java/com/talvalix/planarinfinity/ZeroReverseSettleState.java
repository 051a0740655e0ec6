/*
 * Settle state for the reversed zero reading, with behaviour inherited unchanged.
 */
package com.talvalix.planarinfinity;

final class ZeroReverseSettleState
    extends ZeroSettleState {
}
