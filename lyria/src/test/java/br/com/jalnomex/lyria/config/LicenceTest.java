package br.com.jalnomex.lyria.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.jalnomex.lyria.utils.EncryptionUtils;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;

import org.junit.jupiter.api.Test;

class LicenceTest {

	@Test
	void licenceCannotBeReadSoTheCheckStaysClosed() throws Exception {
		// no /cfg/lyria.cfg ships: checkLicense shows "not found" and the program exits
		assertFalse(Foo.loadLicenseFile());
		// and a licence file, were one there, cannot be decoded
		assertThrows(InvalidKeyException.class,
				() -> EncryptionUtils.decrypt(new ByteArrayInputStream(new byte[32]), "XXXXXXXXXXXXXXXX"));
	}
}
