package com.rallerio.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of ../shared/jobs.md, in its order. */
class JobsTest extends StandIn
{
  /**
   * The answers to the email and password prompts, one per line, in the form piped into the
   * program's standard input.
   */
  static final String login = email + "\n" + password + "\n";

  static String read(String path) throws Exception
  {
    return Files.readString(kept(path).toPath());
  }

  @Test
  void job01_sign_in_refuses_a_wrong_password_and_asks_again(@TempDir File dir) throws Exception
  {
    // Three sign-in attempts: an unknown email with the right password, the right email with a
    // wrong password, then the valid pair. The prompt must therefore appear three times, and the
    // second failure prints both the refusal and the login failure for that email.
    Ran ran = run(dir, "zoë@example.com\n" + password + "\n" + email + "\nWrong-pass1\n" + login + "exit\n");
    assertTrue(ran.output.contains("Wrong email or password for: zoë@example.com\n"));
    assertTrue(ran.output.contains("Wrong email or password for: " + email + "\nFailed to login user: " + email));
    assertEquals(3, count(ran.output, "[?] Enter your email address"));
    assertTrue(ran.output.contains("Signed in as: " + email));
  }

  @Test
  void job02_one_shot_deploy_help_and_unknown_command(@TempDir File dir) throws Exception
  {
    // One-shot mode passes the credentials and the app as program arguments and pipes in nothing.
    // The program must deploy and exit without prompting, and the package.json in dir makes it
    // deploy dir as the app.
    new_app("one-shot", 1);
    write(dir, "package.json", "{\"name\":\"one-shot\"}");
    Ran ran = run(dir, "", "deploy", "-u", email, "-p", password, "-i", "one-shot");
    assertEquals(0, ran.exit_code);
    // Exit code 0 together with a final ok line marks a successful one-shot deploy.
    assertTrue(ran.output.endsWith("\nok\n"));
    assertTrue(kept("one-shot/app1/app/package.json").exists());

    ran = run(dir, "", "help");
    assertEquals(0, ran.exit_code);
    assertTrue(ran.output.contains("single command deploy: deploy -u <email> -p <password> -i <appname>"));

    // An unknown first argument is reported and ends the program with exit code 1.
    ran = run(dir, "", "launch");
    assertEquals(1, ran.exit_code);
    assertTrue(ran.output.contains("Unknown command: launch"));
  }

  @Test
  void job03_node_app_is_zipped_with_local_modules_and_pushed_to_every_container(@TempDir File dir) throws Exception
  {
    new_app("node-app", 2);
    // The app depends on a local file: module under lib, which must be bundled into node_modules.
    // The node_modules folder already on disk must stay out of the upload.
    write(dir, "app/package.json", "{\"name\":\"node-app\",\"dependencies\":{\"mymod\":\"file:./lib/mymod\"}}");
    write(dir, "app/server.js", "require('mymod');");
    write(dir, "app/lib/mymod/index.js", "module.exports = 1;");
    write(dir, "app/node_modules/left-out/index.js", "");
    write(dir, "app/.git/HEAD", "");

    // --startupwait 0 is echoed in the server's build result, which shows the switch reaches the
    // push.
    assertTrue(deploy(signed_in(null), "deploy -i node-app -l " + new File(dir, "app") + " --startupwait 0"));
    assertTrue(last_printed.contains("Server build result: Deployed node-app (node build): 4 files unpacked, container startup wait 0 s"));
    // Each of the two containers must hold the bundled module and the app files, but not the
    // excluded folder.
    for(String container : new String[] { "app1", "app2" }) {
      assertEquals("module.exports = 1;", read("node-app/" + container + "/app/node_modules/mymod/index.js"));
      assertTrue(kept("node-app/" + container + "/app/server.js").exists());
      assertFalse(kept("node-app/" + container + "/app/node_modules/left-out").exists());
    }
    // The load balancer is told of the new build once per deploy, not once per container.
    assertEquals(1, received("node-app/lb /lbinstupdate?cname=node-app"));
  }

  @Test
  void job04_prebuilt_app_uploads_its_tar_gz(@TempDir File dir) throws Exception
  {
    new_app("built-app", 1);
    write(dir, ".meteor/release", "METEOR@2.0");
    // A .meteor/release file marks this as a Meteor project, and the node version file supplies
    // the runtime. The dotted v8.11.4 is sent as 8_11_4, as the expected message and query show.
    write(dir, ".meteor/local/build/.node_version.txt", "v8.11.4\n");
    byte[] build = { 31, -117, 8, 0, 1, 2, 3 };
    // A prebuilt archive named after the app in the working folder is uploaded as it stands
    // instead of being packed. The message's "7 bytes kept" and the byte comparison below both
    // check that its seven bytes arrive unchanged.
    Files.write(new File(dir, "built-app.tar.gz").toPath(), build);

    assertTrue(deploy(signed_in(dir), "-i built-app"));
    assertTrue(last_printed.contains("Deployed built-app (meteor build, Node.js 8_11_4): 7 bytes kept"));
    // No --startupwait was given, and the await parameter goes out empty.
    assertEquals(1, received("/apppush?pkgt=tar&build=meteor&cname=built-app&nv=8_11_4&await="));
    assertArrayEquals(build, Files.readAllBytes(kept("built-app/app1/app/built-app.tar.gz").toPath()));
  }

  @Test
  void job05_environment_and_settings_go_to_every_container(@TempDir File dir) throws Exception
  {
    new_app("env-app", 2);
    write(dir, "package.json", "{\"name\":\"env-app\"}");
    write(dir, "env.json", "{\"MODE\":\"test\"}");
    write(dir, "settings.json", "{\"public\":{\"theme\":\"dark\"}}");

    // -e names the environment file. -meteorsettings names a settings file whose raw JSON text
    // becomes METEOR_SETTINGS beside MODE.
    assertTrue(deploy(signed_in(dir), "-i env-app -e env.json -meteorsettings settings.json"));
    assertTrue(last_printed.contains("Done configuring environment variables"));
    // There is one envpush per container, so two containers give two calls.
    assertEquals(2, received("/envpush?cname=env-app"));
    for(String container : new String[] { "app1", "app2" }) {
      JSONObject env = (JSONObject)new JSONParser().parse(read("env-app/" + container + "/env.json"));
      assertEquals("test", env.get("MODE"));
      assertEquals("{\"public\":{\"theme\":\"dark\"}}", env.get("METEOR_SETTINGS"));
    }
  }

  @Test
  void job06_statics_are_minified_except_skipped_files_and_the_asset_file_follows(@TempDir File dir) throws Exception
  {
    new_app("static-app", 1);
    // The same script is saved under three names: js/app.js is minified, skip.js is kept as is by
    // -ms, and lib.min.js is passed through unchanged.
    String script = "function add(first, second) { var total = first + second; return total; }";
    write(dir, "js/app.js", script);
    write(dir, "skip.js", script);
    write(dir, "lib.min.js", script);
    write(dir, "site.css", "body { color : red ; }");
    write(dir, "asset.json", "{\"cache\":1}");

    assertTrue(deploy(signed_in(dir), "-i static-app --statics --minify -ms skip.js -a asset.json"));
    // Minifying renames the locals and drops whitespace; CSS loses its spaces and the trailing
    // semicolon.
    assertEquals("function add(c,a){var b=c+a;return b};", read("static-app/lb/statics/js/app.js"));
    assertEquals("body{color:red}", read("static-app/lb/statics/site.css"));
    assertEquals(script, read("static-app/lb/statics/skip.js"));
    assertEquals(script, read("static-app/lb/statics/lib.min.js"));
    // -a sends the asset file to the load balancer along with the statics.
    assertEquals("{\"cache\":1}", read("static-app/lb/asset.json"));

    // A -l folder that does not exist makes the statics deploy fail.
    assertFalse(deploy(signed_in(dir), "-i static-app --statics -l " + new File(dir, "missing")));
  }

  @Test
  void job07_cloud_code_with_public_files_reaches_every_container(@TempDir File dir) throws Exception
  {
    new_app("cloud-app", 2);
    write(dir, "cloud/main.js", "Parse.Cloud.define('hello', () => 'hi');");
    write(dir, "public/index.html", "<p>hi</p>");
    // private/ is never sent; only cloud/ and, because of --includestatics, public/ reach the
    // containers.
    write(dir, "private/notes.txt", "not sent");

    Context context = signed_in(dir);
    assertTrue(deploy(context, "-i cloud-app --ccode --includestatics"));
    // The message appears once per container: main.js and index.html make the 2 files written to
    // each of the two containers.
    assertEquals(2, count(last_printed, "Cloud code of cloud-app (main main.js): 2 files written, 0 deleted"));
    for(String container : new String[] { "app1", "app2" }) {
      assertTrue(kept("cloud-app/" + container + "/cloud/main.js").exists());
      assertTrue(kept("cloud-app/" + container + "/public/index.html").exists());
      assertFalse(kept("cloud-app/" + container + "/private").exists());
    }

    // Removing a local public file turns into a server delete on the next deploy. The path is
    // given relative to the cloud folder, hence ../public.
    new File(dir, "public/index.html").delete();
    assertTrue(deploy(context, "-i cloud-app --ccode --includestatics"));
    assertTrue(last_printed.contains("Delete file from server: ../public/index.html"));
    // Checking app2 shows that the delete reached the second container too.
    assertFalse(kept("cloud-app/app2/public/index.html").exists());
  }

  @Test
  void job08_config_files_go_to_the_load_balancer_and_the_first_container(@TempDir File dir) throws Exception
  {
    new_app("config-app", 2);
    write(dir, "asset.json", "{\"cache\":2}");
    write(dir, "env.json", "{\"MODE\":\"live\"}");
    Context context = signed_in(dir);

    // --config with -a sends only the asset file, and it goes to the load balancer.
    assertTrue(deploy(context, "-i config-app --config -a asset.json"));
    assertEquals("{\"cache\":2}", read("config-app/lb/asset.json"));
    // --cpush with -e writes the environment to the first container only, so app2 gets no
    // env.json.
    assertTrue(deploy(context, "-i config-app --cpush -e env.json"));
    assertEquals("{\"MODE\":\"live\"}", read("config-app/app1/env.json"));
    assertFalse(kept("config-app/app2/env.json").exists());

    String asset = new File(dir, "asset.json").getPath();
    // Calling the upload directly with another app's name must be refused by the server, and its
    // message becomes the exception text.
    Exception refused = assertThrows(Exception.class, () -> CommandLineParser.UploadFile(context, "cconfig?cname=other-app&asset=asset.json", asset, context.lb_cluster.get(0)));
    assertEquals("App not found on this server: other-app", refused.getMessage());
  }

  @Test
  void job09_cluster_is_created_on_agreement_and_a_plain_deploy_offers_one(@TempDir File dir) throws Exception
  {
    // The piped lines are the login, then a deploy asking for a cluster in eu with 512 MB of app
    // memory, 2 instances and 200 MB of database memory, then y to agree.
    Ran ran = run(dir, login + "deploy -i made-app --ccluster -acm 512 -aci 2 -dcm 200 --region eu\ny\nexit\n");
    assertTrue(ran.output.contains("Deployment region: (EU-West)"));
    // Summary lines end with \r\n. A storage size of 2000 MB is shown although only -dcm 200 was
    // passed.
    assertTrue(ran.output.contains("Application memory size: 512 MB\r\nApplication instances: 2\r\nDatabase memory size: 200 MB\r\nDatabase storage size: 2000 MB"));
    assertTrue(ran.output.contains("Cluster provisioned successfully"));
    // Two instances give containers app1 and app2.
    assertTrue(kept("made-app/app2").isDirectory());
    assertEquals(1, received("api /clienturl?cname=made-app"));

    write(dir, "package.json", "{\"name\":\"fresh-app\"}");
    // Deploying an app that has no cluster offers to make one. With --withoutdb the summary lacks
    // the database sizes, and after y the working folder is deployed.
    ran = run(dir, login + "deploy -i fresh-app --withoutdb\ny\nexit\n");
    assertTrue(ran.output.contains("Do you agree to create a new cluster"));
    assertFalse(ran.output.contains("Database memory size"));
    assertTrue(kept("fresh-app/app1/app/package.json").exists());
  }

  @Test
  void job10_template_renews_the_app(@TempDir File dir) throws Exception
  {
    new_app("parse-app", 1);
    write(dir, "cloud/main.js", "");
    Context context = signed_in(dir);
    // The cloud code pushed here must vanish after the template renewal below.
    assertTrue(deploy(context, "-i parse-app --ccode"));
    assertTrue(kept("parse-app/app1/cloud/main.js").exists());

    // -template parse renews the app and removes the cloud code from each container, here one.
    assertTrue(deploy(context, "-i parse-app -template parse"));
    assertTrue(last_printed.contains("Renewed parse-app from template parse: cloud code removed from 1 app containers"));
    assertFalse(kept("parse-app/app1/cloud").exists());
  }

  @Test
  void job11_database_ssl_is_switched_on_and_off(@TempDir File dir) throws Exception
  {
    new_app("db-app", 1);
    Context context = signed_in(dir);
    assertTrue(deploy(context, "-i db-app --dbssl 1"));
    assertTrue(last_printed.contains("Database SSL switched on for: db-app"));
    assertEquals("1", read("db-app/db_ssl"));
    assertTrue(deploy(context, "-i db-app --dbssl"));
    assertEquals("0", read("db-app/db_ssl"));
  }

  @Test
  void job12_certificates_are_requested_for_domains_and_sub_domains(@TempDir File dir) throws Exception
  {
    new_app("ssl-app", 1);
    assertTrue(deploy(signed_in(dir), "-i ssl-app --ssl -domain a.com -domain \"www;api@b.com\""));
    assertTrue(last_printed.contains("Requested a certificate for 3 names of ssl-app: a.com, www.b.com, api.b.com"));
    // The second dns entry of the stored request carries the base name b.com.
    JSONArray dns = (JSONArray)((JSONObject)new JSONParser().parse(read("ssl-app/lb/ssl_request.json"))).get("dns");
    assertEquals("b.com", ((JSONObject)dns.get(1)).get("name"));
  }

  @Test
  void job13_own_certificate_key_and_chain_are_uploaded(@TempDir File dir) throws Exception
  {
    new_app("cert-app", 1);
    write(dir, "c.pem", "CERT");
    write(dir, "k.pem", "KEY");
    write(dir, "ca.pem", "CHAIN");
    // Certificate, key and chain go up as one package whose reply names all three files.
    assertTrue(deploy(signed_in(dir), "-i cert-app --cssl -cert c.pem -pkey k.pem -echain ca.pem"));
    assertTrue(last_printed.contains("SSL package upload result: Stored certificate c.pem with key k.pem and chain ca.pem for cert-app: 3 files"));
    assertEquals("CHAIN", read("cert-app/lb/ssl/ca.pem"));
    // The temporary zip built in the working folder for this upload is gone afterward.
    assertFalse(new File(dir, "__rallerio_temp_appbin.zip").exists());
  }

  @Test
  void job14_the_uploaded_certificate_is_installed(@TempDir File dir) throws Exception
  {
    new_app("install-app", 1);
    write(dir, "c.pem", "CERT");
    write(dir, "k.pem", "KEY");
    Context context = signed_in(dir);
    assertTrue(deploy(context, "-i install-app --cssl -cert c.pem -pkey k.pem"));
    // --issl installs the certificate uploaded by the --cssl before it, and the load balancer
    // records that certificate's file name.
    assertTrue(deploy(context, "-i install-app --issl"));
    assertTrue(last_printed.contains("Build result: Installed c.pem on the load balancer of install-app"));
    assertEquals("c.pem", read("install-app/lb/installed_certificate"));
  }

  @Test
  void job15_migrate_moves_the_app_under_its_new_name() throws Exception
  {
    new_app("old-app", 1);
    Context context = signed_in(null);
    // Migration moves the app to eu under the name given with -as. The name is lowered to new-app
    // and stored back in the context.
    String out = printed(() -> assertTrue(cli.migrateApp(context, "--region eu -i old-app -as New-App")));
    assertTrue(out.contains("Deployment region: (EU-West)"));
    assertEquals("new-app", context.app_name);
    assertTrue(kept("new-app/lb").isDirectory());
    assertFalse(kept("old-app").exists());
    assertTrue(CommandLineParser.ExecGet(context, "clientclusters?cname=new-app").contains("\"lb\""));
    // The old name no longer resolves on the server.
    assertTrue(assertThrows(Exception.class, () -> CommandLineParser.ExecGet(context, "clientclusters?cname=old-app")).getMessage().contains("not found"));
  }

  @Test
  void job16_myip_prints_the_load_balancer_once_each_time() throws Exception
  {
    new_app("ip-app", 1);
    Context context = signed_in(null);
    // The first call has no arguments and prints only the missing-parameter line. Each later call
    // prints the address once, followed by two "..." lines, so two calls give that block twice.
    String out = printed(() -> {
      cli.print_lb_ip(context, null);
      cli.print_lb_ip(context, "-i ip-app");
      cli.print_lb_ip(context, "-i ip-app");
    });
    assertEquals("One or more missing parameters: [-i <your_app_name>]\n127.0.0.1\n...\n...\n127.0.0.1\n...\n...\n", out);
  }

  @Test
  void job17_myurl_prints_the_app_url() throws Exception
  {
    new_app("url-app", 1);
    Context context = signed_in(null);
    String out = printed(() -> cli.print_app_loc(context, "-i url-app"));
    // The clusters are fetched after printing so that the expected URL can be built from the load
    // balancer host.
    CommandLineParser.GetClientClusters(context);
    assertEquals("http://" + context.lb_cluster.get(0) + "/\n", out);
  }

  @Test
  void job18_custom_domains_are_created_listed_validated_and_removed() throws Exception
  {
    new_app("domain-app", 1);
    Context context = signed_in(null);
    // Two domains are created, and each is printed with a TXT record for validating it.
    String out = printed(() -> cli.domains_route(context, "-i domain-app --create -d localhost -d nothing.invalid"));
    assertTrue(out.contains("Validate your domains using the below TXT records\nlocalhost\n\tTXT: rallerio-verify="));
    assertEquals(1, received("api /rdomain?cname=domain-app&domains=localhost,nothing.invalid"));

    out = printed(() -> cli.domains_route(context, "-i domain-app --list"));
    assertEquals(2, count(out, "validated: false"));

    // A fresh sign-in validates. Only localhost resolves, so it passes and nothing.invalid fails,
    // and only localhost enters the route file.
    out = printed(() -> cli.domains_route(signed_in(null), "-i domain-app --validate"));
    assertTrue(out.contains("Successfully validated by this request:\nlocalhost\n"));
    assertTrue(out.contains("failed to validate by this request:\nnothing.invalid\n"));
    assertEquals("[\"localhost\"]", routed_domains());

    out = printed(() -> cli.domains_route(signed_in(null), "-i domain-app --remove -d localhost"));
    assertTrue(out.contains("Domains removed by this request:\nlocalhost\n\tTXT: "));
    assertEquals(1, received("api /rmdomain?cname=domain-app&domains=localhost"));
    // By this point the log holds two load-balancer updates with d=1 for this app.
    assertEquals(2, received("domain-app/lb /lbinstupdate?cname=domain-app&d=1"));
    assertEquals("[]", routed_domains());
  }

  /**
   * Domains listed in the load balancer's route file, as JSON array text.
   */
  static String routed_domains() throws Exception
  {
    return ((JSONObject)new JSONParser().parse(read("domain-app/lb/routes.json"))).get("domains").toString();
  }

  @Test
  void job19_node_version_changes_on_each_container_once() throws Exception
  {
    new_app("version-app", 2);
    // The redeploy words name what to change first (node), then the app and the version.
    String out = printed(() -> cli.app_redeploy(signed_in(null), "node -i version-app -v 16"));
    assertEquals(2, count(out, "Build result ok - Node.js version of version-app set to 16"));
    assertEquals("16", read("version-app/app1/node_version"));
    assertEquals("16", read("version-app/app2/node_version"));
    // Exactly one nvchange reaches app2, so the change is not repeated for a container.
    assertEquals(1, received("version-app/app2 /nvchange?nv=16&cname=version-app"));
  }

  @Test
  void job20_working_directory_is_shown_set_and_reset(@TempDir File dir) throws Exception
  {
    // where prints the working folder. swdir sets it, keeping the space inside the path. cwdir
    // resets it to the folder the program started in.
    Ran ran = run(dir, login + "where\nswdir /srv/my app\nwhere\ncwdir\nwhere\nexit\n");
    // The canonical form is compared because that is the form the program prints for its start
    // folder.
    String here = dir.getCanonicalPath();
    assertTrue(ran.output.contains("Signed in as: " + email + "\n" + here + "\n/srv/my app\n" + here + "\n"));
  }

  @Test
  void job21_help_prints_the_usage(@TempDir File dir) throws Exception
  {
    Ran ran = run(dir, login + "help\nexit\n");
    assertTrue(ran.output.contains("Usage [Command] [Parameters]"));
    assertTrue(ran.output.contains("myip\t: Retrieve the ip address of the load balancer assigned to your app"));
  }

  @Test
  void job22_logout_asks_again_and_every_end_closes_the_session(@TempDir File dir) throws Exception
  {
    // The call log spans the whole run, so the count is taken first and the checks add to it.
    long before = received("api /clogout");
    // logout ends the session and prompts for a new login, which the second pair of lines answers.
    Ran ran = run(dir, login + "logout\n" + login + "exit\n");
    assertEquals(2, count(ran.output, "Signed in as: " + email));
    assertTrue(ran.output.endsWith("Bye\nBye\n"));
    // logout, exit and the close at the program's end
    assertEquals(before + 3, received("api /clogout"));

    // Input that ends without exit still ends the program with Bye and one more closing call.
    ran = run(dir, login);
    assertTrue(ran.output.endsWith("Bye\n"));
    assertEquals(before + 4, received("api /clogout"));

    // Output is read until sign-in is reported, so that the interrupt arrives during a live
    // session.
    Process program = start(dir);
    program.getOutputStream().write(login.getBytes());
    program.getOutputStream().flush();
    BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream()));
    while(!out.readLine().contains("] Signed in as"))
      ;
    // Ctrl-C
    new ProcessBuilder("kill", "-INT", Long.toString(program.pid())).start().waitFor();
    // Even after the interrupt, the program must print Bye and close the session once.
    assertEquals("Bye", out.readLine());
    assertEquals(before + 5, received("api /clogout"));
  }
}
