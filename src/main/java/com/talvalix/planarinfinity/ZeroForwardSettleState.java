/*
 * Settle state for the forward zero reading, with behaviour inherited unchanged.
 */
package com.talvalix.planarinfinity;

final class ZeroForwardSettleState
    extends ZeroSettleState {
}
