/*
 * Stop-request state that adds nothing beyond RequestStopState.
 */
package com.talvalix.planarinfinity;

final class SettlingRequestStopState extends RequestStopState {

}
