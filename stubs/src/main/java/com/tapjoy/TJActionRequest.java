// Stand-in for Tapjoy's purchase or reward request of a placement (com.tapjoy); the stand-in's
// content makes none.
package com.tapjoy;

public interface TJActionRequest
{
}
