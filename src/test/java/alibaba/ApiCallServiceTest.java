/*
 * Checks the token renewal done by ApiCallService.getAccessToken, reading the results back from
 * the options.
 */
package alibaba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import gateway.AlibabaGateway;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApiCallServiceTest {

	AlibabaGateway gateway;

	@BeforeEach
	void setUp() throws Exception {
		Fixture.reset();
		gateway = Fixture.gateway();
	}

	@Test
	void getAccessTokenStoresANewAccessToken() {
		new ApiCallService().getAccessToken();
		// With a valid refresh token, only the access token is replaced, and refresh-1 is kept.
		assertNotEquals("access-1", gateway.accessToken);
		assertEquals(gateway.accessToken, Fixture.option("access_token"));
		assertEquals("refresh-1", Fixture.option("refresh_token"));
	}

	@Test
	void anExpiredRefreshTokenRenewsBoth() {
		// Once the refresh token has expired, both tokens are renewed and both are stored.
		gateway.expireRefreshToken();
		new ApiCallService().getAccessToken();
		assertNotEquals("refresh-1", gateway.refreshToken);
		assertEquals(gateway.refreshToken, Fixture.option("refresh_token"));
		assertEquals(gateway.accessToken, Fixture.option("access_token"));
	}
}
