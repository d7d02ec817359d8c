/*
 * Rectangle held as a final origin point and final size whose fields are set in place; the copy
 * constructor copies the four values, sharing no objects with r, and the default is origin 0, 0
 * with size -1 by -1.
 */
package net.torrario.avg.k_folklore_trial;

class TFRect 
{
    final TFPoint origin = new TFPoint();
    final TFSize size = new TFSize();
	//-------------------------------------------------------------------------
	//
	// TFRect
	//
    TFRect()
    {
        origin.y = 0.0f;
        origin.x = 0.0f;
        size.h = -1.0f;
        size.w = -1.0f;
    }
	//-------------------------------------------------------------------------
	//
	// TFRect
	//
    TFRect(float xa, float ya, float wa, float ha)
    {
        origin.x = xa;
        origin.y = ya;
        size.w = wa;
        size.h = ha;
    }
	//-------------------------------------------------------------------------
	//
	// TFRect
	//
    TFRect(TFRect r)
    {
        origin.x = r.origin.x;
        origin.y = r.origin.y;
        size.w = r.size.w;
        size.h = r.size.h;
    }
}
