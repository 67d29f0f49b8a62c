// Stand-in for the Fyber SDK's VirtualCurrencyResponse: a currency query's answer.
package com.fyber.currency;

public class VirtualCurrencyResponse {
}
