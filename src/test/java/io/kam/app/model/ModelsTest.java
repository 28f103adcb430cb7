/*
 * Exercises the stored models: the helpers below save channels, templates, assets and categories,
 * and unsaved copies of them then act as probes for the static and instance similarTo lookups. The
 * second test covers the dirty, ready-to-upgrade, isSimilarTo and compareTo rules shared by the
 * VersionedModel classes, using unsaved objects. The third test checks derived values: local file
 * names built from ids and versions, the Contest time window, Friend names, the Banner path and
 * conversion from a RemoteChannel.
 */
package io.kam.app.model;

import static org.junit.Assert.*;

import io.kam.app.util.Configuration;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	@Test
	public void storedRowsAndSimilarLookUps() {
		// Channels 3 and 4 each get a template 7 with asset "x" and category "f", so a lookup that
		// matched on its own key alone could not tell the two apart.
		Channel c = channel(3), other = channel(4);
		Template t = template(c, 7), t2 = template(other, 7);
		Asset a = asset(t, "x");
		asset(t2, "x");
		AssetCategory ac = category(t, "f");
		category(t2, "f");
		Filter f = new Filter();
		f.channel = c;
		f.id = 9;
		f.save();

		// The probe is unsaved, yet the lookup returns the stored row, and that row's channel
		// relation resolves back to the channel whose id is 3.
		Template loaded = Template.similarTo(template(c, 7, false));
		assertEquals(t.getId(), loaded.getId());
		assertEquals(c.getId(), loaded.channel.getId());
		assertEquals(3, loaded.channel.id);
		assertEquals(t2.getId(), Template.similarTo(template(other, 7, false)).getId());
		assertNull(Template.similarTo(template(c, 8, false)));
		assertEquals(other.getId(), Channel.similarTo(channel(4, false)).getId());
		assertNull(Channel.similarTo(channel(5, false)));

		assertEquals(a.getId(), Asset.similarTo(asset(t, "x", false)).getId());
		assertNull(Asset.similarTo(asset(t, "y", false)));
		assertEquals(ac.getId(), AssetCategory.similarTo(category(t, "f", false)).getId());
		assertNull(AssetCategory.similarTo(category(t, "g", false)));
		// Neither t's asset nor t2's is returned below, so a match needs both the template row and
		// its channel to agree with a stored row.
		loaded.channel = other; // same template row, other channel
		assertNull(Asset.similarTo(asset(loaded, "x", false)));
		assertNull(AssetCategory.similarTo(category(loaded, "f", false)));

		// Instance lookups search only the receiver's own children, so a probe with no channel
		// still finds template 7 under c.
		assertEquals(t.getId(), c.similarTo(template(null, 7, false)).getId());
		assertNull(c.similarTo(template(null, 8, false)));
		assertEquals(f.getId(), c.similarTo(f).getId());
		// Channel 4 has no filter stored, so the same filter probe finds nothing there.
		assertNull(other.similarTo(f));
		assertEquals(a.getId(), t.similarTo(asset(null, "x", false)).getId());
		assertEquals("x", t.assets().get(0).objectId);
		assertEquals(3, t.assets().get(0).template.channel.id);
		assertEquals(ac.getId(), t.similarTo(category(null, "f", false)).getId());
		assertNull(t.similarTo(category(null, "g", false)));

		// The counts of 1 confirm that the probes built with a flag were never saved.
		assertEquals(1, c.templates().size());
		assertEquals(1, c.filters().size());
		assertEquals(1, t.categories().size());
		// The channel from Configuration with id 1000 has no stored template 2.
		assertNull(Configuration.getHardcodedChannelFromId(1000).similarTo(template(null, 2, false)));
	}

	@Test
	public void versionRules() throws Exception {
		Asset a = new Asset(), b = new Asset();
		AssetCategory ac = new AssetCategory(), bc = new AssetCategory();
		Channel c = new Channel();
		Template t = new Template();
		Filter f = new Filter();
		// Each of the five classes starts dirty and is clean after upgradeVersion; raising version
		// afterwards makes it dirty again. getField only finds public fields, so version must be
		// public on every class.
		for (VersionedModel m : Arrays.<VersionedModel> asList(a, ac, c, t, f)) {
			assertTrue(m.isDirty()); // -1 < 0
			m.upgradeVersion();
			assertFalse(m.isDirty());
			m.getClass().getField("version").setInt(m, 1);
			assertTrue(m.isDirty());
			assertFalse(m.isReadyToUpgrade());
			assertFalse(m.isSimilarTo(null));
		}
		// Readiness needs every download flag of a class: the asset still lacks its thumbnail here
		// and the category its icon_off.
		a.image_downloaded = a.layer_downloaded = true;
		ac.icon_on_downloaded = true;
		assertFalse(a.isReadyToUpgrade() || ac.isReadyToUpgrade());
		a.thumbnail_downloaded = ac.icon_off_downloaded = c.watermark_downloaded = t.outline_downloaded = f.thumbnail_downloaded = true;
		assertTrue(a.isReadyToUpgrade() && ac.isReadyToUpgrade() && c.isReadyToUpgrade() && t.isReadyToUpgrade() && f.isReadyToUpgrade());

		// A missing key never matches, not even the same object.
		assertFalse(a.isSimilarTo(a)); // null objectId
		assertFalse(ac.isSimilarTo(ac));
		a.objectId = "x";
		ac.feature_type = "f";
		assertFalse(a.isSimilarTo(b) || b.isSimilarTo(a) || ac.isSimilarTo(bc));
		b.objectId = "x";
		bc.feature_type = "f";
		assertTrue(a.isSimilarTo(b) && ac.isSimilarTo(bc));
		b.objectId = "y";
		bc.feature_type = "g";
		assertFalse(a.isSimilarTo(b) || ac.isSimilarTo(bc) || a.isSimilarTo(ac));
		// Fresh channels, templates and filters match on their default ids, but objects of
		// different classes never match.
		assertTrue(c.isSimilarTo(new Channel()) && t.isSimilarTo(new Template()) && f.isSimilarTo(new Filter()));
		assertFalse(c.isSimilarTo(t) || t.isSimilarTo(f) || f.isSimilarTo(c));
		f.id = 2;
		assertFalse(f.isSimilarTo(new Filter()));

		// compareTo follows sort_order: 5 against 2 is positive, and 2 against 5 is negative.
		a.sort_order = 5;
		b.sort_order = 2;
		assertTrue(a.compareTo(b) > 0 && b.compareTo(a) < 0 && a.compareTo(a) == 0);
		ac.sort_order = 1;
		f.sort_order = 1;
		// A new Filter sorts below one whose sort_order is 1.
		assertTrue(ac.compareTo(bc) > 0 && new Filter().compareTo(f) < 0);
	}

	@Test
	public void pathsAndPlainRules() {
		Channel c = channel(3, false);
		c.version = 2;
		Template t = template(c, 7, false);
		t.version = 2;
		Asset a = asset(t, "x", false);
		a.version = 2;
		AssetCategory ac = category(t, "f", false);
		ac.version = 1;
		Filter f = new Filter();
		f.channel = c;
		f.id = 9;
		f.version = 1;
		// Names follow kind, channel id, template id, key, file role and "v" plus the version:
		// channel 3, template 7, asset "x" and version 2 give "asset_3_7_x_image_v2". Filters use
		// the channel id and the filter id.
		assertEquals(Arrays.asList("asset_3_7_x_image_v2", "asset_3_7_x_layer_v2", "asset_3_7_x_thumbnail_v2",
				"category_3_7_f_icon_v1", "category_3_7_f_iconinactive_v1", "template_3_7_outline_v2",
				"channel_3_cover_v2", "channel_3_thumbnail_v2", "channel_3_watermark_v2", "filter_3_9_thumbnail_v1"),
				Arrays.asList(a.local_image_path(), a.local_layer_path(), a.local_thumbnail_path(),
						ac.local_icon_path(), ac.local_icon_inactive_path(), t.local_outline_path(),
						c.local_cover_path(), c.local_thumbnail_path(), c.local_watermark_path(), f.local_thumbnail_path()));

		// The format keeps whole seconds, so now is cut to a second boundary and the parsed bounds
		// equal the millisecond values given.
		long now = System.currentTimeMillis() / 1000 * 1000;
		// A contest that starts at now is valid, while one that closes at now or starts an hour
		// ahead is not.
		assertTrue(contest(now - 3600000, now + 3600000).isValid());
		assertTrue(contest(now, now + 3600000).isValid());
		assertFalse(contest(now - 3600000, now).isValid());
		assertFalse(contest(now + 3600000, now + 7200000).isValid());
		Contest bad = contest(now - 3600000, now + 3600000);
		// An unparseable or null start date makes isValid return false without throwing.
		bad.starts_at = "yesterday";
		assertFalse(bad.isValid());
		bad.starts_at = null;
		assertFalse(bad.isValid());

		Friend fr = new Friend();
		assertEquals("", fr.name());
		fr.first_name = "Ann";
		// Once full_name is set it replaces the form built from first_name.
		assertEquals("Ann null", fr.name());
		fr.full_name = "Ann Lee";
		assertEquals("Ann Lee", fr.name());

		Banner banner = new Banner();
		banner.version = 4;
		// Banner paths are "watermark", the version, the country and the language, joined by
		// underscores.
		assertEquals("watermark_4_US_en", banner.generateLocalPath("US", "en"));

		RemoteChannel r = new RemoteChannel();
		r.version = 3;
		r.is_hardcoded = true;
		// The converted channel is dirty and does not keep the remote is_hardcoded flag.
		Channel rc = Channel.fromRemoteChannel(r);
		assertTrue(rc.isDirty());
		assertFalse(rc.is_hardcoded);
	}

	/**
	 * The pattern ends in Z, so each string carries its zone offset and isValid can parse it back.
	 */
	private static Contest contest(long start, long close) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Contest c = new Contest();
		c.starts_at = format.format(new Date(start));
		c.closes_at = format.format(new Date(close));
		return c;
	}

	/**
	 * Only whether a flag is passed counts, not its value: with no flag the object is saved, and
	 * with any flag, even false, it stays unsaved. The three helpers below follow the same rule.
	 */
	private static Channel channel(int id, boolean... unsaved) {
		Channel c = new Channel();
		c.id = id;
		if (unsaved.length == 0) c.save();
		return c;
	}

	private static Template template(Channel c, int id, boolean... unsaved) {
		Template t = new Template();
		t.channel = c;
		t.id = id;
		if (unsaved.length == 0) t.save();
		return t;
	}

	private static Asset asset(Template t, String objectId, boolean... unsaved) {
		Asset a = new Asset();
		a.template = t;
		a.objectId = objectId;
		if (unsaved.length == 0) a.save();
		return a;
	}

	private static AssetCategory category(Template t, String feature, boolean... unsaved) {
		AssetCategory ac = new AssetCategory();
		ac.template = t;
		ac.feature_type = feature;
		if (unsaved.length == 0) ac.save();
		return ac;
	}
}
