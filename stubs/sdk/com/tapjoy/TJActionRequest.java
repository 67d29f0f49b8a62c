// Stand-in for the Tapjoy SDK's TJActionRequest: a purchase or reward asked for by shown content.
package com.tapjoy;

public interface TJActionRequest {
}
