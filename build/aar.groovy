// Run by gmavenplus at generate-sources. Maven puts no AAR on a class path: each AAR is unzipped,
// its classes.jar takes the AAR's place among the project's artifacts, and Debian's aapt makes R
// for the app and for every library package with resources, from src/main/res merged with the
// libraries' res. Robolectric finds the result through com/android/tools/test_config.properties.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aar/${aar.groupId}-${aar.artifactId}")
    if (!dir.isDirectory()) {
        def zip = new ZipFile(aar.file)
        zip.entries().findAll { !it.directory }.each { entry ->
            def out = new File(dir, entry.name)
            out.parentFile.mkdirs()
            out.withOutputStream { it << zip.getInputStream(entry) }
        }
        zip.close()
    }
    def res = new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res
    }
    if (resDirs.contains(res) || (rTxt.isFile() && rTxt.length() > 0)) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
    aar.file = new File(dir, 'classes.jar')
    aar.artifactHandler = jarHandler
}

def generated = new File(target, 'generated-sources/r')
generated.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', "$base/src/main/AndroidManifest.xml",
               '-I', project.properties['framework.res'],
               '-S', "$base/src/main/res"]
resDirs.each { command += ['-S', it.path] }
command += ['-A', "$base/src/main/assets",
            '--extra-packages', packages.unique().join(':'),
            '-J', generated.path,
            '-F', "$target/resources.ap_"]
def process = command.execute()
process.consumeProcessOutput(System.out, System.err)
if (process.waitFor() != 0) {
    throw new IllegalStateException('aapt failed: ' + command.join(' '))
}
project.addCompileSourceRoot(generated.path)
// The device stand-in is started in-process by the tests.
project.addTestCompileSourceRoot("$base/stubs")

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$base/src/main/AndroidManifest.xml\n" +
        "android_resource_apk=$target/resources.ap_\n" +
        "android_custom_package=com.jalrevex.profusionio\n"
