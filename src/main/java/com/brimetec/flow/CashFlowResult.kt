/*
 * Reports whether a cash flow succeeded, with an optional message that toString wraps as
 * Success(...) or Failure(...).
 */
package com.brimetec.flow

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
sealed class CashFlowResult{
    class IssueSuccess(val message: String?) : CashFlowResult() {
        override fun toString() = "Success($message)"
    }
    class IssueFailure(val message:String?) : CashFlowResult() {
        override fun toString() = "Failure($message)"
    }
}
