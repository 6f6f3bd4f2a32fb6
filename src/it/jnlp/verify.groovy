// Checks the two JNLP files that the goal jnlp wrote for the example project.
import groovy.xml.XmlSlurper

def read = { String env ->
	def jnlp = new XmlSlurper().parse(new File(basedir, "target/example-${env}.jnlp"))
	assert jnlp.@href == "example-${env}.jnlp"
	jnlp
}

def dev = read('dev')
assert dev.@codebase == 'http://localhost:8080/app'
assert dev.resources.property.@value == 'http://localhost:8080/api'

def prod = read('prod')
assert prod.@codebase == 'http://app.example.org/app'
assert prod.resources.property.@value == 'https://app.example.org/api'

// The main jar first, then the native jar (jna holds .so and .dll files), then the other jars.
[dev, prod].each { jnlp ->
	def jars = jnlp.resources.'*'.findAll { it.name() in ['jar', 'nativelib'] }.collect { it.name() + ' ' + it.@href }
	assert jars == ['jar lib/jnlp-example-2.0.jar', 'nativelib lib/jna-5.13.0.jar',
			'jar lib/hamcrest-core-1.3.jar', 'jar lib/junit-4.13.2.jar']
}
true
