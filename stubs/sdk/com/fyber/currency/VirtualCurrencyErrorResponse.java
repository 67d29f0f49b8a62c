// Stand-in for the Fyber SDK's VirtualCurrencyErrorResponse: a failed currency query.
package com.fyber.currency;

public class VirtualCurrencyErrorResponse {
}
