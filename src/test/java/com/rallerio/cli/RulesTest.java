package com.rallerio.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths that the jobs rest on. */
class RulesTest extends StandIn
{
  @Test
  void arguments_keep_quoted_words_and_escaped_quotes()
  {
    // Double quotes group words into one argument and are dropped, while a backslash keeps a quote
    // inside the group.
    assertEquals(Arrays.asList("-d", "my site", "say \"hi\"", "end"), CommandLineParser.ParseArgs("-d \"my site\" \"say \\\"hi\\\"\" end"));
    // A quote may open mid-word, and the quoted part joins the unquoted prefix into one argument.
    assertEquals(Arrays.asList("-l", "/srv/my app"), CommandLineParser.ParseArgs("-l /srv/\"my app\""));
  }

  @Test
  void app_names_take_letters_digits_and_inner_hyphens_only()
  {
    // Mixed-case letters, digits and an inner hyphen pass; a leading hyphen or an underscore
    // fails.
    assertTrue(cli.validate_app_name("My-App2"));
    assertFalse(cli.validate_app_name("-app"));
    assertFalse(cli.validate_app_name("my_app"));
  }

  @Test
  void deploy_refuses_bad_switches_before_sending_anything(@TempDir File dir) throws Exception
  {
    new_app("switch-app", 1);
    write(dir, "package.json", "{}");
    Context context = signed_in(dir);
    // A double-hyphen switch written with one hyphen is refused with a hint.
    assertFalse(deploy(context, "-i switch-app -ccode"));
    assertTrue(last_printed.contains("The ccode switch requires a double hypen as in --ccode"));
    assertFalse(deploy(context, "-i switch-app --fast"));
    assertTrue(last_printed.contains("Unknown switch: --fast"));
    // --startupwait takes 0 to 60, so 61 is one past the top.
    assertFalse(deploy(context, "-i switch-app --startupwait 61"));
    assertTrue(last_printed.contains("--startupwait must be a value between 0 and 60"));
    // -e at the end with no value is refused.
    assertFalse(deploy(context, "-i switch-app -e"));
    assertTrue(last_printed.contains("Expecting parameter value : -e"));

    StringBuilder domains = new StringBuilder("-i switch-app");
    // Seventeen domains is one more than the limit of 16.
    for(int i = 0; i < 17; i++)
      domains.append(" -domain d").append(i).append(".com");
    assertFalse(deploy(context, domains.toString()));
    assertTrue(last_printed.contains("Total number of domains for an app cannot exceed 16"));
    // None of the refused deploys sent a push for this app.
    assertEquals(0, received("/apppush?", "cname=switch-app"));
  }

  @Test
  void statics_send_only_new_and_changed_files_until_a_rebuild(@TempDir File dir) throws Exception
  {
    new_app("track-app", 1);
    write(dir, "a.html", "a");
    write(dir, "b.html", "b");
    Context context = signed_in(dir);
    assertTrue(deploy(context, "-i track-app --statics"));
    assertTrue(last_printed.contains("Unpacked 2 static files for track-app"));

    // A second deploy with nothing changed sends nothing, so the statics push count stays at one.
    assertTrue(deploy(context, "-i track-app --statics"));
    assertTrue(last_printed.contains("Nothing to update"));
    assertEquals(1, received("track-app/lb /staticspush"));

    File changed = new File(dir, "b.html");
    Files.writeString(changed.toPath(), "b2");
    // The modification time is moved 5 seconds later so that the change is detected by its time.
    changed.setLastModified(changed.lastModified() + 5000);
    assertTrue(deploy(context, "-i track-app --statics"));
    assertTrue(last_printed.contains("Adding file to package: b.html"));
    assertFalse(last_printed.contains("Adding file to package: a.html"));
    assertTrue(last_printed.contains("Unpacked 1 static files for track-app"));

    // --rebuild resends every file, and its push carries r=1.
    assertTrue(deploy(context, "-i track-app --statics --rebuild"));
    assertTrue(last_printed.contains("Unpacked 2 static files for track-app"));
    assertEquals(1, received("track-app/lb /staticspush?pkgt=zip&cname=track-app&r=1"));
  }

  @Test
  void cloud_code_sends_new_modified_and_deleted_files_until_a_rebuild(@TempDir File dir) throws Exception
  {
    new_app("ccode-app", 1);
    write(dir, "cloud/main.js", "main");
    write(dir, "cloud/lib/old.js", "old");
    Context context = signed_in(dir);
    assertTrue(deploy(context, "-i ccode-app --ccode"));
    assertTrue(last_printed.contains("2 files written, 0 deleted"));

    // Unchanged cloud code sends nothing, leaving one cfilepush.
    assertTrue(deploy(context, "-i ccode-app --ccode"));
    assertTrue(last_printed.contains("All files are up to date"));
    assertEquals(1, received("ccode-app/app1 /cfilepush"));

    File main = new File(dir, "cloud/main.js");
    Files.writeString(main.toPath(), "main2");
    main.setLastModified(main.lastModified() + 5000);
    // One file is modified, one deleted and one added, so the next deploy writes two and deletes
    // one.
    new File(dir, "cloud/lib/old.js").delete();
    write(dir, "cloud/new.js", "new");
    assertTrue(deploy(context, "-i ccode-app --ccode"));
    assertTrue(last_printed.contains("Upload modified file: main.js"));
    assertTrue(last_printed.contains("Upload new file: new.js"));
    // Deleted paths are given relative to the cloud folder.
    assertTrue(last_printed.contains("Delete file from server: lib/old.js"));
    assertTrue(last_printed.contains("2 files written, 1 deleted"));
    assertEquals("main2", Files.readString(kept("ccode-app/app1/cloud/main.js").toPath()));
    assertFalse(kept("ccode-app/app1/cloud/lib/old.js").exists());

    // --rebuild resends all current files and deletes none, and its push carries rp=1.
    assertTrue(deploy(context, "-i ccode-app --ccode --rebuild"));
    assertTrue(last_printed.contains("2 files written, 0 deleted"));
    assertEquals(1, received("ccode-app/app1 /cfilepush", "rp=1"));
  }

  @Test
  void cloud_code_generates_package_json_or_bundles_local_modules(@TempDir File dir) throws Exception
  {
    new_app("modules-app", 1);
    write(dir, "cloud/main.js", "");
    write(dir, "cloud/node_modules/dep/package.json", "{\"name\":\"dep\",\"version\":\"2.1.0\"}");
    Context context = signed_in(dir);
    // Cloud has no package.json, so one is generated with each module's name and version from
    // node_modules as a dependency; node_modules itself is not sent.
    assertTrue(deploy(context, "-i modules-app --ccode"));
    JSONObject generated = (JSONObject)new JSONParser().parse(Files.readString(kept("modules-app/app1/cloud/package.json").toPath()));
    assertEquals("{\"dep\":\"2.1.0\"}", generated.get("dependencies").toString());
    assertFalse(kept("modules-app/app1/cloud/node_modules").exists());

    write(dir, "cloud/package.json", "{\"dependencies\":{\"mymod\":\"file:./mymod\"}}");
    write(dir, "cloud/mymod/index.js", "exports.x = 1;");
    // With --mpackagejson and a package.json naming a local module, that module is bundled under
    // node_modules.
    assertTrue(deploy(context, "-i modules-app --ccode --mpackagejson"));
    assertTrue(kept("modules-app/app1/cloud/node_modules/mymod/index.js").exists());
  }

  @Test
  void local_modules_resolve_absolute_and_relative_paths_and_refuse_missing_ones(@TempDir File dir) throws Exception
  {
    write(dir, "lib/relative/index.js", "");
    write(dir, "absolute/index.js", "");
    // Three dependencies are given: an absolute file: path, a relative one and a version range.
    // Only the two file: entries count as local modules.
    write(dir, "package.json", "{\"dependencies\":{\"a\":\"file:" + new File(dir, "absolute") + "\",\"r\":\"file:./lib/relative\",\"n\":\"^1.0.0\"}}");
    ArrayList<File> modules = new ArrayList<File>();
    // The base folder passed in ends with a separator, and the relative path is resolved against
    // it.
    assertTrue(cli.ParsePrivateModules(new File(dir, "package.json").toPath(), modules, dir.getPath() + File.separator));
    assertEquals(2, modules.size());
    for(File module : modules)
      assertTrue(module.isDirectory());

    // A file: path to a missing folder makes parsing fail and names the module.
    write(dir, "package.json", "{\"dependencies\":{\"gone\":\"file:./missing\"}}");
    String out = printed(() -> assertFalse(cli.ParsePrivateModules(new File(dir, "package.json").toPath(), new ArrayList<File>(), dir.getPath() + File.separator)));
    assertTrue(out.contains("Cannot find local module: gone"));
  }

  @Test
  void one_shot_deploy_exits_1_on_a_wrong_password_or_an_unknown_app(@TempDir File dir) throws Exception
  {
    // A wrong password in one-shot mode exits with code 1.
    Ran ran = run(dir, "", "deploy", "-u", email, "-p", "Wrong-pass1", "-i", "one-shot");
    assertEquals(1, ran.exit_code);
    assertTrue(ran.output.contains("Failed to login user: " + email));

    // An unknown app also exits 1, and no prvpending call is logged for it.
    ran = run(dir, "", "deploy", "-u", email, "-p", password, "-i", "no-such-app");
    assertEquals(1, ran.exit_code);
    assertTrue(ran.output.contains("App not found\n...\n...\nNot ok"));
    assertEquals(0, received("prvpending?cname=no-such-app"));
  }

  @Test
  void unknown_regions_are_refused() throws Exception
  {
    new_app("region-app", 1);
    Context context = signed_in(null);
    // An unknown region stops the migration before any migratecluster call.
    String out = printed(() -> assertFalse(cli.migrateApp(context, "--region mars -i region-app -as moved-app")));
    assertTrue(out.contains("Must specify a valid region"));
    assertEquals(0, received("migratecluster?cname=region-app"));

    context.app_name = "nowhere-app";
    // CreateCluster refuses the same unknown region.
    out = printed(() -> assertFalse(cli.CreateCluster(context, null, null, null, "mars", true)));
    assertTrue(out.contains("Must specify a valid region"));
  }

  @Test
  void a_cluster_is_not_created_without_agreement(@TempDir File dir) throws Exception
  {
    // n answers the agreement prompt, so no cluster folder is made.
    Ran ran = run(dir, email + "\n" + password + "\ndeploy -i unwanted-app --ccluster\nn\nexit\n");
    assertTrue(ran.output.contains("To agree, press y and then enter"));
    assertTrue(ran.output.contains("No agreement"));
    assertFalse(kept("unwanted-app").exists());
  }

  @Test
  void a_pending_cluster_request_is_awaited_not_repeated() throws Exception
  {
    Context context = signed_in(null);
    // The cluster is launched but never polled, so it stays pending. The deploy must await it
    // rather than offer to create another, asking for the client URL once.
    CommandLineParser.ExecCommandWithOutput(context, "launchcluster", "{\"name\":\"pending-app\",\"region\":\"1\",\"provision\":[{\"role\":\"1\"},{\"role\":\"4\"}]}");
    assertTrue(deploy(context, "-i pending-app --ccluster"));
    assertTrue(last_printed.contains("Awaiting provisioning to complete"));
    assertFalse(last_printed.contains("Do you agree"));
    assertEquals(1, received("api /clienturl?cname=pending-app"));
  }
}
