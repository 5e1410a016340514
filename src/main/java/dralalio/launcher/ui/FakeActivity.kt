/*
 * An empty AppCompatActivity with no behaviour of its own.
 */
package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity

class FakeActivity : AppCompatActivity()
