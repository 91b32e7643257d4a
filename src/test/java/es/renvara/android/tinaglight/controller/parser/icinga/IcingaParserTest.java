/*
 * Runs each Icinga parser on fixed text: an anonymous subclass overrides makeRequestGET to return
 * a StringEntity, and parse(null) then reads that body with no network. hosts() adds the CSV
 * header row and reads the resulting list back from the DataHelper singleton for this account.
 * services() parses into the same account, so its rows are attached to hosts read by an earlier
 * hosts() call. Because DataHelper is shared, the failure test can check that a list read before a
 * failed parse is still there.
 */
package es.renvara.android.tinaglight.controller.parser.icinga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import es.renvara.android.tinaglight.controller.DataHelper;
import es.renvara.android.tinaglight.exception.NagiosException;
import es.renvara.android.tinaglight.exception.NoNagiosRespond;
import es.renvara.android.tinaglight.model.Host;
import es.renvara.android.tinaglight.model.NagiosAccount;
import es.renvara.android.tinaglight.model.NagiosEntity;
import es.renvara.android.tinaglight.model.Service;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the Icinga parsers, each parser answered with the given CSV rows or JSON body
 * in place of the server's.
 */
@RunWith(RobolectricTestRunner.class)
public class IcingaParserTest {

	/**
	 * One account for every call in a test, so a service parse finds the hosts parsed before it.
	 */
	private final NagiosAccount account = new NagiosAccount(false);

	private List<Host> hosts(final String rows) throws NagiosException {
		// The host list is looked up by this account, so it is named before parsing.
		account.setAccountname("rules");
		new IcingaHostListParser(account, false) {
			@Override
			protected HttpEntity makeRequestGET(String path) throws IOException {
				// CSV as the parser reads it: fields in single quotes separated by semicolons, a
				// header row first and then one row per host.
				return new StringEntity("'Host';'Status'\n" + rows, "UTF-8");
			}
		}.parse(null);
		return DataHelper.getInstance().getHostList(account);
	}

	private void services(final String rows) throws NagiosException {
		new IcingaServiceListParser(account, false) {
			@Override
			protected HttpEntity makeRequestGET(String path) throws IOException {
				// Service rows need six fields: host, service, status, last check, duration and
				// information.
				return new StringEntity("'Host';'Service';'Status';'Last_Check';'Duration';'Status_Information'\n" + rows, "UTF-8");
			}
		}.parse(null);
	}

	private static String states(List<? extends NagiosEntity> list) {
		// Joins the status enum names with spaces in list order, for either hosts or services.
		return list.stream().map(e -> e instanceof Host ? ((Host) e).getStatus().name() : ((Service) e).getStatus().name())
				.collect(Collectors.joining(" "));
	}

	@Test
	public void statusWordsMapToStates() throws Exception {
		List<Host> list = hosts("'a';'UP'\n'b';'DOWN'\n'c';'UNREACHABLE'\n'd';'PENDING'\n'e';'down'\n'f';'OTHER'\n");
		// Trace: 'e' has "down" in lower case and still maps to DOWN, while the unknown word
		// "OTHER" for 'f' falls back to UP.
		assertEquals("UP DOWN UNREACHABLE PENDING DOWN UP", states(list));
		services("'a';'1';'OK';'t';'d';'m'\n'a';'2';'WARNING';'t';'d';'m'\n'a';'3';'CRITICAL';'t';'d';'m'\n"
				+ "'a';'4';'UNKNOWN';'t';'d';'m'\n'a';'5';'PENDING';'t';'d';'m'\n'a';'6';'OTHER';'t';'d';'m'\n");
		// Services map WARNING to the enum WARN, and "OTHER" falls back to OK.
		assertEquals("OK WARN CRITICAL UNKNOWN PENDING OK", states(list.get(0).getServiceList()));
	}

	@Test
	public void rowWithTooFewFieldsFailsTheList() throws Exception {
		hosts("'a';'UP'\n");
		// Row 'b' has one field instead of two, so the whole parse fails rather than skipping that
		// row.
		assertThrows(NoNagiosRespond.class, () -> hosts("'a';'UP'\n'b'\n"));
		// the list read before stays
		assertEquals(1, DataHelper.getInstance().getHostList(account).size());
		// A service row with five of its six fields fails the same way.
		assertThrows(NoNagiosRespond.class, () -> services("'a';'1';'OK';'t';'d'\n"));
	}

	@Test
	public void detailWithoutCommentsGivesEmptyList() throws Exception {
		final Host host = new Host("a");
		new IcingaHostDetailParser(account, false, host) {
			@Override
			protected HttpEntity makeRequestGET(String path) throws IOException {
				// Only status and notifications_enabled are given: missing active checks reads as
				// false, and a missing comment list gives an empty one.
				return new StringEntity("{\"extinfo\": {\"host_info\": {\"status\": \"DOWN\", \"notifications_enabled\": true}}}");
			}
		}.parse(null);
		assertEquals("DOWN", host.getStateInfo().getHostStatus());
		assertTrue(host.getStateInfo().isNotifications() && !host.getStateInfo().isActiveChecks());
		assertTrue(host.getCommentList().isEmpty());

		final Service service = new Service("s");
		new IcingaServiceDetailParser(account, false, host, service) {
			@Override
			protected HttpEntity makeRequestGET(String path) throws IOException {
				return new StringEntity("{\"extinfo\": {\"service_info\": {\"status\": \"WARNING\"}}}");
			}
		}.parse(null);
		// A service's status is also read into its StateInfo's host status field.
		assertEquals("WARNING", service.getStateInfo().getHostStatus());
		assertTrue(service.getCommentList().isEmpty());

		// without the host_info object the reply fails and the host is left as it was
		final Host other = new Host("b");
		assertThrows(NoNagiosRespond.class, () -> new IcingaHostDetailParser(account, false, other) {
			@Override
			protected HttpEntity makeRequestGET(String path) throws IOException {
				return new StringEntity("{\"extinfo\": {}}");
			}
		}.parse(null));
		// StateInfo stays null, because nothing is set before the failure.
		assertNull(other.getStateInfo());
	}
}
