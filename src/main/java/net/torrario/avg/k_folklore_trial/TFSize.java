/*
 * Mutable float width and height; the no-argument constructor sets both to -1, not 0.
 */
package net.torrario.avg.k_folklore_trial;

class TFSize 
{
	float	w, h;
	//-------------------------------------------------------------------------
	//
	// TFSize
	//
	TFSize()
	{
		w = -1.0f;
		h = -1.0f;
	}
	//-------------------------------------------------------------------------
	//
	// TFSize
	//
	TFSize(float wa, float ha)
	{
		w = wa;
		h = ha;
	}
}
