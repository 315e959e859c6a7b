package com.belrenor.scope;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinkTest extends ScopeTestBase
{
	@Test
	public void identifiesTheDevice()
	{
		start();
		connect();
		assertEquals(ScopeDeviceStandIn.NAME + "\nSCOPE STAND-IN 2CH\nSN 001122334455\nBAT 3.95 V", activity.statusText.getText().toString());
		waitFor(() -> ScopeView.ch1Samples[100] != 0);
		assertEquals(5, ScopeView.fftIndexCh1);
	}
}
