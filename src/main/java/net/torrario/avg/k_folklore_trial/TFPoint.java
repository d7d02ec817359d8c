/*
 * Mutable float coordinate pair; the no-argument constructor starts at 0, 0.
 */
package net.torrario.avg.k_folklore_trial;

class TFPoint 
{
	float	x, y;
	//-------------------------------------------------------------------------
	//
	// TFPoint
	//
	TFPoint()
	{
		x = 0.0f;
		y = 0.0f;
	}
	//-------------------------------------------------------------------------
	//
	// TFPoint
	//
	TFPoint(float xa, float ya)
	{
		x = xa;
		y = ya;
	}
}
